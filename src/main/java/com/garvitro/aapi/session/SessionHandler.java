/*
 * Wraps SharedPreferences with typed getters and setters, and each put commits synchronously. The
 * trigger calculation time is stored as epoch milliseconds under one key, and a missing key means
 * no time is known.
 */
package com.garvitro.aapi.session;

import android.content.SharedPreferences;

import java.util.Date;

/**
 * The app's private state: string and long values, and when the triggers were last calculated.
 */
public class SessionHandler {

	private static final String TRIGGER_CALCULATION_TIME = "triggerCalculationTime";

	private final SharedPreferences preferences;

	public SessionHandler(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public String getStringValue(String key) {
		// A missing key gives null here, while getLongValue gives 0.
		return preferences.getString(key, null);
	}

	public long getLongValue(String key) {
		return preferences.getLong(key, 0L);
	}

	public void putValue(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public void putValue(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	public void setTriggerCalculationTime(Date time) {
		// Null removes the key, so getTriggerExecutionTime reports null rather than the epoch.
		if (time == null)
			preferences.edit().remove(TRIGGER_CALCULATION_TIME).commit();
		else
			putValue(TRIGGER_CALCULATION_TIME, time.getTime());
	}

	public Date getTriggerExecutionTime() {
		// The contains check is needed because getLongValue returns 0 for a missing key, which
		// would turn into the epoch.
		return preferences.contains(TRIGGER_CALCULATION_TIME) ? new Date(getLongValue(TRIGGER_CALCULATION_TIME)) : null;
	}
}
