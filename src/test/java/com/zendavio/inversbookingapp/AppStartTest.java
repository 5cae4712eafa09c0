/*
 * Robolectric smoke tests of app start. The first test checks that the launcher intent resolves to
 * the login screen and that this screen builds with its login field and button. The second
 * inflates each listed activity layout on its own freshly built host activity.
 */
package com.zendavio.inversbookingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.zendavio.inversbookingapp.activities.LoginActivity;
import com.zendavio.inversbookingapp.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherStartsTheLoginScreen() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.zendavio.inversbookingapp");
		// found.get(0) throws if no launcher activity matches, and only the first match is
		// compared.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(LoginActivity.class.getName(), found.get(0).activityInfo.name);
		// setup() drives create, start and resume, so the content views exist when they are looked
		// up.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNotNull(login.findViewById(R.id.login_editTextLogin));
		assertNotNull(login.findViewById(R.id.login_buttonLogin));
	}

	@Test
	public void everyActivityLayoutInflates() {
		int[] layouts = { R.layout.login, R.layout.start, R.layout.selection, R.layout.information,
				R.layout.information_free, R.layout.drive, R.layout.drive_free, R.layout.callcenter, R.layout.settings };
		for (int layout : layouts) {
			// a fresh host each time: layouts holding the same map fragment id can't share one
			Activity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
			// A parent is given with attachToRoot false, so the root gets its layout params from
			// the FrameLayout while the view is returned unattached.
			assertNotNull(LayoutInflater.from(host).inflate(layout, new FrameLayout(host), false));
		}
	}
}
