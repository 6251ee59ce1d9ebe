package com.garvitro.aapi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import com.garvitro.aapi.AppTest;
import com.garvitro.aapi.R;
import com.garvitro.aapi.util.general.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings: PrefActivity over xml/preferences in the app's preference file.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest extends AppTest {

	@Test
	public void settingsShowAndChangeTheAppPreferences() {
		PrefActivity activity = start(PrefActivity.class, new Intent());
		PreferenceFragment prefs = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		EditTextPreference limit = (EditTextPreference) prefs.findPreference(activity.getString(R.string.PREF_MAX_SMS_LIMIT));
		assertEquals("100", limit.getText());
		CheckBoxPreference auto = (CheckBoxPreference) prefs.findPreference(activity.getString(R.string.PREF_AUTO_SMS_STATUS));
		assertTrue(auto.isChecked());

		limit.setText("25");
		auto.setChecked(false);
		assertEquals(25, CommonUtils.getIntPreference(app, R.string.PREF_MAX_SMS_LIMIT, 100));
		assertEquals(false, CommonUtils.getBooleanPreference(app, R.string.PREF_AUTO_SMS_STATUS));
	}
}
