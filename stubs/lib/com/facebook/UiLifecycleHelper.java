/*
 * Stand-in for the Facebook SDK's UiLifecycleHelper: while the activity is resumed, the active
 * session reports its state changes to the activity's callback.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		if (Session.getActiveSession() != null)
			Session.getActiveSession().callback = callback;
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		if (Session.getActiveSession() != null && Session.getActiveSession().callback == callback)
			Session.getActiveSession().callback = null;
	}
}
