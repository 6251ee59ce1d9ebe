package com.garvitro.aapi.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.garvitro.aapi.R;

/**
 * The Settings screen below API 11, where there is no PreferenceFragment: the same preferences in
 * the same file.
 */
public class PrefActivityV11 extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("com.garvitro.aapi.pref");
		addPreferencesFromResource(R.xml.preferences);
	}
}
