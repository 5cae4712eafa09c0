/*
 * Shows a call-center screen whose button is labelled with the configured call-center number and,
 * when tapped, opens the phone dialer with that number filled in. Pressing back or the action-bar
 * home arrow leaves the screen with the shared back animation.
 */
package com.zendavio.inversbookingapp.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.zendavio.inversbookingapp.R;

import java.text.MessageFormat;

public class CallcenterActivity extends MainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing true turns on the home-as-up arrow and wraps the layout in a left-edge
		// swipe-back container, which is why android.R.id.home is handled below.
		setContentView(R.layout.callcenter, true);
		findViewById(R.id.callcenter_textViewInfoBlockTitle).setVisibility(View.GONE);
		Button callButton = (Button) findViewById(R.id.callcenter_buttonCall);
		callButton.setText(MessageFormat.format(getString(R.string.call_button_text), getString(R.string.callcenter_number)));
	}
	
	public void onCallClicked(View v) {
		String number = getString(R.string.callcenter_number);
	    Intent intent = new Intent(Intent.ACTION_DIAL);
	    // ACTION_DIAL only fills in the dialer, so the user still has to place the call, and no
	    // call permission is involved.
	    intent.setData(Uri.parse("tel:" + number));
	    startActivity(intent);
	}
	
	@Override
	@SuppressLint("NewApi")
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
		}
		return super.onOptionsItemSelected(item);
	}
}
