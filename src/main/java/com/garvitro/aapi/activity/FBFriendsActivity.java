/*
 * Opens a Facebook session, asks for birthday and event read permissions, and once logged in
 * replaces the content fragment with tabs for birthdays, the user's events and friends' events.
 * UiLifecycleHelper must receive each lifecycle call, and the session callback drives the flow. An
 * error shows a dialog that closes the activity, an open session lacking permissions triggers one
 * permission request, and any other open session builds the tabs. Logging out sets forceLogout, so
 * any later activity result just finishes the activity.
 */
package com.garvitro.aapi.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.garvitro.aapi.R;
import com.garvitro.aapi.fragement.DialogHelper;
import com.garvitro.aapi.fragement.FbFriendsEventsFragment;
import com.garvitro.aapi.fragement.FbFriendsFragment;
import com.garvitro.aapi.fragement.FbMyEventsFragment;
import com.garvitro.aapi.util.general.CommonUtils;
import com.garvitro.aapi.util.general.HttpUtils;

import java.util.Arrays;
import java.util.List;

public class FBFriendsActivity extends AbstractActivity {
	private static final List<String> PERMISSIONS = Arrays.asList("friends_birthday", "user_events",
			"friends_events");
	private UiLifecycleHelper mLifecycleHelper;
	/**
	 * Set on logout or login failure; once true, onActivityResult only finishes.
	 */
	private boolean forceLogout = false;
	/**
	 * Becomes 1 after a permission request, so when the user grants fewer than all three the
	 * callback goes on to onLogin instead of asking again; an error or a login resets it to 0.
	 */
	private int loop = 0;
	/**
	 * Request codes whose results go to the current content fragment rather than to the Facebook
	 * session.
	 */
	public static final int EVENT_ACTIVITY = 2;
	public static final int CONTACT_ACTIVITY = 3;
	/**
	 * Captured in onCreateOptionsMenu and may still be null when onLogin runs, so the logout item
	 * is shown only if the menu exists.
	 */
	Menu menu;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.fb_action, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_logout:
			forceLogout = true;
			final Session session = Session.getActiveSession();
			if (session != null) {
				// Clears the cached token; with no active session the activity stays open but
				// forceLogout remains set.
				session.closeAndClearTokenInformation();
				finish();
			}

			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (forceLogout) {
			finish();
		} else {
			switch (requestCode) {
			case EVENT_ACTIVITY:
			case CONTACT_ACTIVITY:
				final Fragment frg = getSupportFragmentManager().findFragmentById(android.R.id.content);
				if (frg != null) {
					frg.onActivityResult(requestCode, resultCode, data);
				}
				break;
			default:
				// Other request codes go to the active session, which completes the login or
				// permission dialogs it started.
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			}
		}

	}

	private final Session.StatusCallback callback = new Session.StatusCallback() {

		@Override
		public void call(final Session session, final SessionState state, final Exception exception) {
			if (exception != null) {
				loop = 0;
				loginFail(exception);
			} else if (loop == 0 && session.isOpened() && !hasAllPermissions(session)) {
				requestPermission(session);
			} else if (session.isOpened()) {
				loop = 0;
				onLogin(session);
			}
		}
	};

	/**
	 * Unlike onException, logs through the app and prefixes a fixed message; the dialog button
	 * finishes the activity.
	 */
	private void loginFail(Exception exception) {
		getMyApp().log("error facebook", exception);
		DialogHelper.showError(this, "Error", "Error connecting facebook."
				+ CommonUtils.emptyIfNull(exception.getMessage()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

	}

	private void requestPermission(Session session) {
		// Rechecks first, so no request is made when every permission is already granted.
		if (!hasAllPermissions(session)) {
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
					this, PERMISSIONS);
			session.requestNewReadPermissions(newPermissionsRequest);
			loop = 1;

		}
	}

	private boolean hasAllPermissions(Session session) {
		List<String> permissions = session.getPermissions();
		// Requires every entry of PERMISSIONS; extra granted permissions don't matter.
		return permissions.containsAll(PERMISSIONS);
	}

	/**
	 * Shows the exception message in an error dialog whose button closes the activity.
	 */
	protected void onException(Exception exception) {
		DialogHelper.showError(this, "Error", exception.getMessage(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {

		mLifecycleHelper = new UiLifecycleHelper(this, callback);
		mLifecycleHelper.onCreate(savedInstanceState);
		// Without a network the activity closes before any session is opened.
		if (!HttpUtils.isOnline(this)) {
			Toast.makeText(this, "No network connection", Toast.LENGTH_LONG).show();
			finish();
		} else {
			// With a session already open the tabs are built at once; otherwise openActiveSession
			// starts and the callback calls onLogin later.
			if (ensureOpenSession()) {
				onLogin(Session.getActiveSession());
			}

			setTitle("Friends");
			// Tab mode is set before any tab exists; buildTabs adds the tabs once login succeeds.
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
	}

	private void buildTabs() {
		final ActionBar bar = getSupportActionBar();
		String bDay = "Birthdays";
		String myEvents = "My Events";
		String friendsEvent = "Friends Events";

		bar.addTab(bar
				.newTab()
				.setText(bDay)
				.setTabListener(
						new FragmentTabListner<FbFriendsFragment>(this, bDay,
								FbFriendsFragment.class, getIntent().getExtras())));

		bar.addTab(bar
				.newTab()
				.setText(myEvents)
				.setTabListener(
						new FragmentTabListner<FbMyEventsFragment>(this, myEvents,
								FbMyEventsFragment.class, getIntent().getExtras())));

		bar.addTab(bar
				.newTab()
				.setText(friendsEvent)
				.setTabListener(
						new FragmentTabListner<FbFriendsEventsFragment>(this, friendsEvent,
								FbFriendsEventsFragment.class, getIntent().getExtras())));

	}

	@Override
	protected void onPause() {
		super.onPause();
		mLifecycleHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLifecycleHelper.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLifecycleHelper.onResume();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mLifecycleHelper.onSaveInstanceState(outState);
	}

	private boolean ensureOpenSession() {
		boolean result = true;

		// Passing true lets the SDK show its login UI when no usable token is cached.
		if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
			Session.openActiveSession(this, true, callback);
			result = false;
		}
		return result;
	}

	protected void onLogin(final Session session) {
		if (menu != null) {
			menu.findItem(R.id.action_logout).setVisible(true);
		}

		final Fragment frg = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (frg != null) {
			// Clears the content area before the tabs are added.
			getSupportFragmentManager().beginTransaction().remove(frg).commit();
		}

		buildTabs();
	}

	protected void onLoginFailure(final Exception exception) {
		forceLogout = true;
		Log.w(getPackageName(), "Error connecting Facebook", exception);
		Toast.makeText(this, "Error connecting Facebook. Please try later", Toast.LENGTH_LONG)
				.show();

		FBFriendsActivity.this.finish();
	}

	@Override
	protected boolean enableHome() {
		return true;
	}

}
