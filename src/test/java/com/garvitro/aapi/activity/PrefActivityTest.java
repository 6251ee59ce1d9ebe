/*
 * Opens PrefActivity and reads its PreferenceFragment to check the defaults, a limit of "100" and
 * auto-send on. It then changes both and reads them back through CommonUtils, which shows the
 * screen writes the same preferences the app reads. Last, it presses Done and destroys the
 * activity, expecting the thread's uncaught-exception handler to be the one it saved at the start.
 */
package com.garvitro.aapi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Settings: PrefActivity over xml/preferences in the app's preference file.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest extends AppTest {

	@Test
	public void settingsShowAndChangeTheAppPreferences() {
		// Saved before the screen starts, because the screen installs its own handler while open
		// and must put this one back when destroyed.
		Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
		ActivityController<PrefActivity> controller = Robolectric.buildActivity(PrefActivity.class, new Intent()).setup();
		PrefActivity activity = controller.get();
		PreferenceFragment prefs = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		EditTextPreference limit = (EditTextPreference) prefs.findPreference(activity.getString(R.string.PREF_MAX_SMS_LIMIT));
		assertEquals("100", limit.getText());
		CheckBoxPreference auto = (CheckBoxPreference) prefs.findPreference(activity.getString(R.string.PREF_AUTO_SMS_STATUS));
		assertTrue(auto.isChecked());

		limit.setText("25");
		auto.setChecked(false);
		// The stored text "25" is read as the int 25; 100 is only the fallback for an unset value.
		assertEquals(25, CommonUtils.getIntPreference(app, R.string.PREF_MAX_SMS_LIMIT, 100));
		assertEquals(false, CommonUtils.getBooleanPreference(app, R.string.PREF_AUTO_SMS_STATUS));

		// Done is sent to the fragment directly, with a fake menu item carrying the action_save
		// id.
		prefs.onOptionsItemSelected(new RoboMenuItem(R.id.action_save)); // Done
		assertTrue(activity.isFinishing());
		// the screen's crash logging goes with it
		controller.pause().stop().destroy();
		assertSame(handler, Thread.currentThread().getUncaughtExceptionHandler());
	}
}
