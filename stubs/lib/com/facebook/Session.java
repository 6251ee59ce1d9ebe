/*
 * Stand-in for the Facebook SDK's Session: Facebook's sign-in service can't be had here, so a
 * session opens at once for the local user (uid LOCAL_USER_ID in FacebookStore) and grants every
 * read permission asked for. Callbacks come on the main thread, as the SDK's do.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	private static Session activeSession;

	final Context context;
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.OPENED;
	StatusCallback callback;

	private Session(Context context, StatusCallback callback) {
		this.context = context.getApplicationContext();
		this.callback = callback;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		activeSession = new Session(activity, callback);
		activeSession.notifyState(SessionState.OPENED);
		return activeSession;
	}

	private void notifyState(final SessionState newState) {
		state = newState;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null)
					callback.call(Session.this, newState, null);
			}
		});
	}

	public boolean isOpened() {
		return state != SessionState.CLOSED;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		permissions.addAll(request.permissions);
		notifyState(SessionState.OPENED_TOKEN_UPDATED);
	}

	public void closeAndClearTokenInformation() {
		permissions.clear();
		if (activeSession == this)
			activeSession = null;
		notifyState(SessionState.CLOSED);
	}

	/**
	 * No login screen is ever started, so no result belongs to the session.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
