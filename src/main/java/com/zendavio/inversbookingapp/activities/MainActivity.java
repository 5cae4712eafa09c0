/*
 * Base class for the app's activities. It provides the Volley wrapper, the session held by the
 * application object, a list of views locked during loading, and shared transition animations. On
 * create and on resume, a subclass that needs an initialized session but finds none has its
 * requests cancelled, the session cleared, and the login screen started. Requests are also
 * cancelled through cancelRequests(this) on back, pause and destroy.
 */
package com.zendavio.inversbookingapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.hannesdorfmann.swipeback.Position;
import com.hannesdorfmann.swipeback.SwipeBack;
import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.application.MyApplication;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.session.Session;
import com.zendavio.iwla.session.VolleySingleton;

import java.util.ArrayList;

/**
 * Base <code>Activity</code>. Provides some helper methods for error handling
 * and view disabling.
 */
public abstract class MainActivity extends FragmentActivity {

	private VolleySingleton volleySingleton;
	private ArrayList<View> editableViews = new ArrayList<View>();

	/**
	 * Subclasses return false when they can run without an initialized session, as LoginActivity
	 * does.
	 */
	protected boolean mustSessionBeInitialized() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature only works before content is set, so it runs here, before
		// subclasses call setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		volleySingleton = VolleySingleton.getInstance();
		killActivityIfSessionShouldBeInitializedAndIsnt();
	}

	@Override
	protected void onResume() {
		super.onResume();
		killActivityIfSessionShouldBeInitializedAndIsnt();
	}

	private void killActivityIfSessionShouldBeInitializedAndIsnt() {
		// FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing LoginActivity in the task
		// instead of stacking a new login on top.
		if (mustSessionBeInitialized() && !getSession().isInitialized()) {			
			try {
				// An IllegalStateException from cancelling is ignored, so the redirect still goes
				// ahead.
				volleySingleton.cancelRequests(this);
			} catch (IllegalStateException e) {}
			((MyApplication) getApplicationContext()).clearSession();
			Intent i = new Intent(this, com.zendavio.inversbookingapp.activities.LoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);	
			useBackTransition();
		}
	}

	public VolleySingleton getVolleySingleton() {
		return volleySingleton;
	}

	@Override
	public void onBackPressed() {
		try {
			volleySingleton.cancelRequests(this);
		} catch (IllegalStateException e) {}
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		try {
			volleySingleton.cancelRequests(this);
		} catch (IllegalStateException e) {}
		super.onDestroy();
	}

	public void addEditableView(View v) {
		editableViews.add(v);
	}

	protected void enableEditableViews(boolean enable) {
		for (View v : editableViews) {
			v.setEnabled(enable);
		}
	}
	
	public void setLoading(boolean loading) {
		setProgressBarIndeterminateVisibility(loading);
		enableEditableViews(!loading);
	}
	
	@Override
	protected void onPause() {
		try {
			volleySingleton.cancelRequests(this);
		} catch (IllegalStateException e) {}
		super.onPause();
	}

	public void onError(RestResponse restResponse) {
		Tools.showError(this, restResponse, true);
		setLoading(false);
	}
	
	/**
	 * Sets the next activity transition.
	 */
	public void useNextTransition() {
		overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_stack_to_back);
	}

	/**
	 * Sets the back activity transition.
	 */
	public void useBackTransition() {
		overridePendingTransition(R.anim.swipeback_stack_to_front, R.anim.swipeback_stack_right_out);
	}
	
	public void setContentView(int layoutResID, boolean displayHomeAsUpEnable) {
		getActionBar().setDisplayHomeAsUpEnabled(displayHomeAsUpEnable);
		if (displayHomeAsUpEnable) {
			// The content goes into a left-edge swipe-back container with a 2-unit divider in the
			// primary color. Without the up arrow, the layout is set plainly.
			SwipeBack.attach(this, Position.LEFT).setContentView(layoutResID).setSwipeBackView(R.layout.swipeback).setDividerEnabled(true).setDividerAsShadowColor(getResources().getColor(R.color.primaryColor)).setDividerSize(2);
		} else {
			super.setContentView(layoutResID);
		}
	}
	
	public SharedPreferences getDefaultSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	public Session getSession() {
		// The session lives in the application object, so every activity shares it and it outlives
		// any single screen.
		return ((MyApplication) getApplicationContext()).getSession();
	}
}
