// Stand-in for com.hannesdorfmann.swipeback.SwipeBack of the SwipeBack library (not available
// here). It sets the activity's content view and keeps the swipe-back view beside it, hidden;
// the swipe gesture and the divider drawn while swiping are not rebuilt.
package com.hannesdorfmann.swipeback;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SwipeBack {

	private final Activity activity;
	private View swipeBackView;

	private SwipeBack(Activity activity) {
		this.activity = activity;
	}

	public static SwipeBack attach(Activity activity, Position position) {
		return new SwipeBack(activity);
	}

	public SwipeBack setContentView(int layoutResId) {
		activity.setContentView(layoutResId);
		if (swipeBackView != null)
			addSwipeBackView();
		return this;
	}

	public SwipeBack setSwipeBackView(int layoutResId) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		swipeBackView = LayoutInflater.from(activity).inflate(layoutResId, content, false);
		swipeBackView.setVisibility(View.GONE);
		addSwipeBackView();
		return this;
	}

	/** Puts the hidden swipe-back view under the content, where a swipe would uncover it. */
	private void addSwipeBackView() {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (swipeBackView.getParent() != null)
			((ViewGroup) swipeBackView.getParent()).removeView(swipeBackView);
		content.addView(swipeBackView, 0);
	}

	/** The divider is not drawn (see above), so the divider settings change nothing. */
	public SwipeBack setDividerEnabled(boolean enabled) {
		return this;
	}

	public SwipeBack setDividerAsShadowColor(int color) {
		return this;
	}

	public SwipeBack setDividerSize(int size) {
		return this;
	}
}
