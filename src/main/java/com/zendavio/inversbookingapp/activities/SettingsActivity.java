/*
 * Hosts SettingsFragment, sets the action bar subtitle to the settings title and plays the back
 * transition on back or home navigation.
 */
package com.zendavio.inversbookingapp.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.fragments.SettingsFragment;

public class SettingsActivity extends MainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The settings fragment goes into the platform's root content container rather than into a
		// view of the settings layout.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();

		setContentView(R.layout.settings, true);
		getActionBar().setSubtitle(R.string.settings);
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		useBackTransition();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
