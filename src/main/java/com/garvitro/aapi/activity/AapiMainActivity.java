/*
 * Builds the main screen as four action-bar tabs, each showing its fragment through
 * FragmentTabListner, and restores the tab index saved under "tab". On Lollipop and later it then
 * runs a chain of one-time confirmation dialogs: the contacts prompt leads to the SMS prompt, and
 * each prompt stores "ASK" in the session handler so it is not shown again. After creation it
 * starts a contact sync task when the stored sync time is more than an hour old. Back on any tab
 * but the first returns to the first tab instead of leaving.
 */
package com.garvitro.aapi.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.garvitro.aapi.R;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.fragement.AapiMoreFragment;
import com.garvitro.aapi.fragement.DialogHelper;
import com.garvitro.aapi.fragement.SchFragment;
import com.garvitro.aapi.fragement.TriggerFragment;
import com.garvitro.aapi.fragement.TriggerHistoryFragment;

@SuppressLint("NewApi")
public class AapiMainActivity extends AbstractActivity {

	@Override
	public void doCreate(Bundle savedInstanceState) {

		// Same call the base onCreate already makes before doCreate runs.
		getDbService();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		String eventCaption = getResources().getString(R.string.events);
		String scheduleCaption = getResources().getString(
				R.string.schedules);

		String eventHistoryCaption = getResources().getString(
				R.string.event_history);

		String moreCaption = getResources().getString(R.string.more);

		
		// Tab order fixes the indices that onSaveInstanceState saves and onBackPressed returns to:
		// events 0, schedules 1, more 2, event history 3. Every tab listener gets the launching
		// intent's extras.
		actionBar.addTab(newTab(this, actionBar, eventCaption).setTabListener(
				new FragmentTabListner<>(this, eventCaption,
						TriggerFragment.class, getIntent().getExtras())));

		actionBar.addTab(newTab(this, actionBar, scheduleCaption)
				.setTabListener(
						new FragmentTabListner<>(this,
								scheduleCaption, SchFragment.class, getIntent()
										.getExtras())));

		actionBar.addTab(newTab(this, actionBar, moreCaption).setTabListener(
				new FragmentTabListner<>(this, moreCaption,
						AapiMoreFragment.class, getIntent().getExtras())));		

		actionBar.addTab(newTab(this, actionBar, eventHistoryCaption)
				.setTabListener(
						new FragmentTabListner<>(this,
								eventHistoryCaption, TriggerHistoryFragment.class,
								getIntent().getExtras())));
						
		// Without saved state the action bar keeps its default selection; a bundle lacking "tab"
		// falls back to index 0.
		if (savedInstanceState != null)
			actionBar.setSelectedNavigationItem(savedInstanceState.getInt(
					"tab", 0));

		ensurePermissions();
	}
	
	/**
	 * Shows the contacts prompt unless CONTACT_PERMISSION equals "ASK" in any letter case, so an
	 * unset value also shows it. Confirming queries phone rows sorted by display name and goes on
	 * to the SMS prompt only when at least one row comes back. If the prompt was already asked, it
	 * goes straight to the SMS prompt.
	 */
	private void ensureContactPermissions() {
		if(!"ASK".equalsIgnoreCase(this.getMyApp().getSessionHandler().getStringValue("CONTACT_PERMISSION"))){					
			DialogHelper.showConfirm(this,
				"Permission Check",
				"App should have permission to read contacts, Continue ?",
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] projection = { ContactsContract.CommonDataKinds.Phone._ID,
								ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
								ContactsContract.CommonDataKinds.Phone.DATA1 };

						Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
						// Written before the cursor is checked, so a null or empty result still
						// marks the prompt as done and the SMS prompt is not reached this time.
						getMyApp().getSessionHandler().putValue("CONTACT_PERMISSION", "ASK");
						if(cursor != null && cursor.moveToNext()){
							ensureSMSPermissions();
						}
						if(cursor != null)
							cursor.close();
					}
				});
			}
		else ensureSMSPermissions();
	}

	/**
	 * Same once-only rule, keyed on SMS_PERMISSION. Confirming sends a text through SmsManager,
	 * with a one-shot broadcast of "com.garvitro.aapi.sms.send" as the sent callback.
	 */
	private void ensureSMSPermissions() {
		if(!"ASK".equalsIgnoreCase(this.getMyApp().getSessionHandler().getStringValue("SMS_PERMISSION"))){
			DialogHelper.showConfirm(this,
					"Permission Check",
					"App should have permission to Send Contacts, Will check this by sending a dummy message, Continue ?",
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stored before sending, so the prompt is not repeated even if sending
							// throws.
							getMyApp().getSessionHandler().putValue("SMS_PERMISSION", "ASK");
							SmsManager smsMgr = SmsManager.getDefault();
							Intent senderIntent = new Intent("com.garvitro.aapi.sms.send");
							// Request code 0 with FLAG_ONE_SHOT: the PendingIntent can be sent
							// once, as the sent-status callback of this single message.
							PendingIntent senderPendingIntent = PendingIntent.getBroadcast(AapiMainActivity.this, 0, senderIntent,PendingIntent.FLAG_ONE_SHOT);
							smsMgr.sendTextMessage("123456789", null, "Test Message by Appi", senderPendingIntent,null);
						}
					});
		}
	}

	/**
	 * Below API 21 the whole prompt chain is skipped.
	 */
	private void ensurePermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ensureContactPermissions();
		}
		
	}	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		App app = (App) getApplication();
		long last_sync = app.getSessionHandler().getLongValue(
				"contactSyncTiming");
		// Gap is 3,600,000 ms; a sync stored at time T lets the next one start only once the
		// current time passes T + 3,600,000.
		long gap = 1000 * 60 * 60;
		// sync contacts at most once an hour
		if (last_sync + gap < System.currentTimeMillis()) {
			// From Honeycomb on, execute() runs AsyncTasks one after another, so the thread-pool
			// executor lets the sync run alongside other tasks; older releases use execute().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new ContactSyncTask(getMyApp())
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new ContactSyncTask(getMyApp()).execute();
		}

	}

	/**
	 * context is not used; the tab gets only its caption, and the caller attaches the listener.
	 */
	public ActionBar.Tab newTab(Context context, ActionBar actionBar, String name) {
		ActionBar.Tab tab = actionBar.newTab();
		tab.setText(name);
		return tab;
	}

	/**
	 * Main screen is the root, so the base onCreate turns the Up button off.
	 */
	@Override
	protected boolean enableHome() {
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Index saved here is read back in doCreate; super also stores the "hashcode" key used by
		// the base class.
		outState.putInt("tab", getSupportActionBar()
				.getSelectedNavigationIndex());
	}

	@Override
	public void onBackPressed() {
		// Back on tabs 1 to 3 selects tab 0, shows the action bar again in case it was hidden and
		// shows a hint; only on tab 0 does the activity take the normal back action.
		if (getSupportActionBar().getSelectedNavigationIndex() != 0) {
			getSupportActionBar().setSelectedNavigationItem(0);
			getSupportActionBar().show();
			Toast.makeText(this, "Press back again to exit.", Toast.LENGTH_SHORT).show();
		} else {
			super.onBackPressed();
		}
	}

}
