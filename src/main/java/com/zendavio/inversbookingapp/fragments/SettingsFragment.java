package com.zendavio.inversbookingapp.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.zendavio.inversbookingapp.R;

/**
 * The user's settings, stored in the default shared preferences under the keys of
 * constants.Preferences. A framework fragment: SettingsActivity adds it with getFragmentManager().
 */
public class SettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
