package com.garvitro.aapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.actionbarsherlock.app.ActionBar;
import com.garvitro.aapi.activity.AapiMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class AapiMainActivityTest {

	@Test
	public void startShowsFourTabs() {
		Phone.install(RuntimeEnvironment.getApplication());
		AapiMainActivity activity = Robolectric.buildActivity(AapiMainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(4, bar.getTabCount());
		assertEquals("Events", bar.getTabAt(0).getText());
		assertEquals("Schedules", bar.getTabAt(1).getText());
		assertEquals("More", bar.getTabAt(2).getText());
		assertEquals("Event History", bar.getTabAt(3).getText());
	}
}
