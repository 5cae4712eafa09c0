package com.zendavio.inversbookingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendavio.inversbookingapp.activities.StartActivity;
import com.zendavio.inversbookingapp.application.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.startServer();
	}

	@After
	public void tearDown() {
		AppDriver.stopServer();
	}

	@Test
	public void logInOpensTheStartScreenForTheSelectedCustomer() {
		StartActivity start = AppDriver.login();
		MyApplication app = (MyApplication) start.getApplication();
		assertTrue(app.getSession().isInitialized());
		assertEquals(AppDriver.server.getBaseUrl(), app.getSession().getBaseURL());
		assertEquals(app.getSession().getCache().getSelectedCustomer().getName(), start.getActionBar().getSubtitle());
	}
}
