/*
 * Base for the app's activities: a final onCreate does shared setup and then hands off to the
 * subclass's doCreate. Setup installs a crash handler, loads preference defaults, configures the
 * action bar, takes over from a recreated instance's database connection, syncs the locale and
 * imports SMS templates on first run. Connections to App are keyed by this instance's hashCode:
 * onSaveInstanceState stores the key, the next instance releases the old one, and onStop and
 * onDestroy release the current one. Helpers hide the keyboard, show dialogs and swap
 * AbstractFragments, with sendMsg passing results back to a fragment's MsgListner.
 */
package com.garvitro.aapi.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garvitro.aapi.R;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.exception.FunctionalException;
import com.garvitro.aapi.fragement.AbstractFragment;
import com.garvitro.aapi.fragement.MsgType;
import com.garvitro.aapi.util.general.CommonUtils;
import com.garvitro.aapi.util.general.file.FileIterator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class AbstractActivity extends SherlockFragmentActivity
		implements DialogInterface.OnDismissListener, DbProvider {

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		configureUncaughtExceptionLoging();

		// readAgain is false, so defaults from the preferences XML are applied only if they were
		// not applied before.
		PreferenceManager.setDefaultValues(this, "com.garvitro.aapi.pref", 0, R.xml.preferences, false);
		
		ensureDefaultPref();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			if (enableHome())
				actionBar.setDisplayHomeAsUpEnabled(true);
			else
				actionBar.setDisplayHomeAsUpEnabled(false);

		}

		// A recreated activity has a new hashCode: it takes a connection under its own key, then
		// releases the saved key, so saved 1234 and new 5678 releases 1234. A saved value of 0 or
		// less, including the -1 default, is ignored.
		if (savedInstanceState != null) {
			int hashcode = savedInstanceState.getInt("hashcode", -1);
			if (hashcode > 0) {
				getMyApp().getDbService(hashCode());
				if (hashcode != hashCode())
					getMyApp().releaseConnection(hashcode);
			}

		}
		Locale currentLocale = getResources().getConfiguration().locale;

		// App-wide locale is updated only when the resource configuration's locale differs.
		if (!currentLocale.equals(App.getAppLocale())) {
			App.setAppLocale(currentLocale);
		}
		getDbService();
		// Runs before doCreate so subclasses see the imported templates.
		importFirstTime();
		doCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Runs only while first_time is unset, and imports only into an empty template table; country
	 * code "IN" uses sms_in, other countries sms. first_time is then set to the current time, so
	 * later starts skip this even if the import stopped early. If anything before that throws, the
	 * error is printed and first_time stays unset, so the next start tries again.
	 */
	private void importFirstTime() {
		App app = getMyApp();
		String firstTime = app.getSessionHandler().getStringValue("first_time");
		try {
			if (firstTime == null) {
				DbInvoker dbs = getDbService();
				if (dbs.getTemplateCount() == 0) {
					if ("IN".equalsIgnoreCase(Locale.getDefault().getCountry()))
						importTemplates(getResources().openRawResource(
								R.raw.sms_in));
					else
						importTemplates(getResources().openRawResource(
								R.raw.sms));
				}
				app.getSessionHandler().putValue("first_time",
						CommonUtils.format(Calendar.getInstance().getTime()));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	
	/**
	 * Reads group and template from each record via FileIterator. Blank templates are skipped and
	 * a blank group becomes "Sms". Duplicates are dropped by the upper-cased "group-template" key,
	 * so "a-b" and "A-B" count once. Each row becomes a SELECT; when 101 are pending they go out
	 * in one insert, and the remainder at end of input. Any exception stops the loop, keeping
	 * batches already written and discarding the pending one.
	 */
	public void importTemplates(InputStream file)
			throws FunctionalException {
		FileIterator iter = new FileIterator(file);
		String group, template;
		int i = 0;
		Set<String> data = new HashSet<String>();
		List<String> sqlPacks = new ArrayList<String>();
		String sql;
		while (true) {
			// Counts records read; bulkInsertTemplate receives it but does not use it.
			i++;
			try {
				if (iter.next()) {
					group = iter.get("group");
					template = iter.get("template");
					if (!TextUtils.isEmpty(template)) {
						if (TextUtils.isEmpty(group))
							group = "Sms";
						if (data.add(new StringBuilder(group).append("-")
								.append(template).toString().toUpperCase(App.locale))) {
							sql = "Select "
									+ CommonUtils.appendForSql(group, template);
							sqlPacks.add(sql);
							if (sqlPacks.size() > 100) {
								bulkInsertTemplate(sqlPacks, i);
								sqlPacks.clear();
							}
						}
					}
				} else {
					if (sqlPacks.size() > 0)
						bulkInsertTemplate(sqlPacks, i);
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				break;
			}
		}
	}

	/**
	 * Builds one INSERT from the pending SELECTs joined by UNION ALL, so two rows give "insert
	 * into sms_tmpl(tmpl_group,template) Select … UNION ALL Select …"; the SELECT text comes from
	 * CommonUtils.appendForSql.
	 */
	private void bulkInsertTemplate(List<String> stmts, int i) {
		StringBuffer sb = new StringBuffer();
		sb.append("insert into sms_tmpl(tmpl_group,template) ");
		boolean first = true;
		for (String s : stmts) {
			if (first)
				sb.append(s);
			else
				sb.append(" UNION ALL ").append(s);
			first = false;
		}
		getDbService().executeSQL(sb.toString());

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the Action Bar.
			Intent parentActivityIntent = new Intent(this,
					AapiMainActivity.class);
			// Up clears the activities above the main activity instead of only finishing this one.
			parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(parentActivityIntent);
			return true;
		}
		// Other items return false so fragments can handle them.
		return false;
	}

	/**
	 * Defaults: auto SMS on, message length 165, SMS limit 100, history 90 days, sending
	 * notification on, favourite auto-save on.
	 */
	private void ensureDefaultPref() {
		CommonUtils.updatePrefDefault(this, R.string.PREF_AUTO_SMS_STATUS, true);
		CommonUtils.updatePrefDefault(this, R.string.PREF_MSG_LEN, 165);
		CommonUtils.updatePrefDefault(this, R.string.PREF_MAX_SMS_LIMIT, 100);
		CommonUtils.updatePrefDefault(this, R.string.PREF_HISTORY_DAYS, 90);
		CommonUtils.updatePrefDefault(this,
				R.string.PREF_NOTIFY_SMS_SENDING, true);
		CommonUtils.updatePrefDefault(this, R.string.PREF_AUTO_SAVE_FAV, true);
	}

	/**
	 * Handler that was installed before this activity's; called after onCrash and put back in
	 * onDestroy.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Kept so onDestroy restores the old handler only while this one is still installed.
	 */
	private Thread.UncaughtExceptionHandler crashHandler;

	/**
	 * Wraps the current thread's handler. onCrash runs first, and its own failure is only printed.
	 * The previous handler is then always called, so the usual crash handling still happens.
	 * onDestroy puts the previous handler back.
	 */
	private void configureUncaughtExceptionLoging() {
		defaultHandler = Thread
				.currentThread().getUncaughtExceptionHandler();
		Thread.currentThread().setUncaughtExceptionHandler(crashHandler =
				new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						try {
							onCrash(thread, ex);
						} catch (Throwable t) {
							t.printStackTrace();
						}
						defaultHandler.uncaughtException(thread, ex);
					}
				});
	}

	protected void onCrash(Thread thread, Throwable ex) {
		writeExceptionTrace(ex);
	}

	/**
	 * Passes the exception's message, which can be null, together with the throwable.
	 */
	public void writeExceptionTrace(Throwable t) {

		getMyApp().writeExceptionTrace(t.getMessage(), t);
	}

	protected boolean lockOrientation() {
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected abstract void doCreate(Bundle savedInstanceState);

	protected abstract boolean enableHome();

	/**
	 * Connection key is this instance's hashCode, the same key released in onStop and onDestroy.
	 */
	@Override
	public DbInvoker getDbService() {
		return getMyApp().getDbService(hashCode());
	}

	@Override
	protected void onStop() {
		super.onStop();
		releaseConnection();
	}

	public void releaseConnection() {
		getMyApp().releaseConnection(this.hashCode());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so the next instance after recreation can release this key in its onCreate.
		outState.putInt("hashcode", hashCode());
	}

	@Override
	protected void onDestroy() {
		// Restores the earlier handler only if no one has replaced this activity's handler since.
		if (Thread.currentThread().getUncaughtExceptionHandler() == crashHandler)
			Thread.currentThread().setUncaughtExceptionHandler(defaultHandler);
		releaseConnection();
		super.onDestroy();
	}

	public void hideSoftKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// Hides only while the input method is active, using the focused view's window token.
			if (imm.isActive())
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void showKeyBoard(EditText tv) {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (!imm.isActive())
			imm.showSoftInput(tv, 0);
	}

	/**
	 * Any fragment already under tag is removed in the same transaction, so one dialog per tag is
	 * shown; adding to the back stack lets Back close it.
	 */
	public void showDialog(DialogFragment dlg, String tag) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager()
				.findFragmentByTag(tag);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		dlg.show(ft, tag);
	}

	public App getMyApp() {
		return (App) getApplication();
	}	

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Cast assumes this listener is only set on Dialog instances.
		Dialog dlg = (Dialog) dialog;
		View focusedView = dlg.getCurrentFocus();
		if (focusedView != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}

	}

	public void sendMsg(AbstractFragment currentFrg, MsgType msgType,
			Bundle data, boolean closeFrg) {
		// Hides the keyboard and, when closeFrg is set, pops the top back-stack entry at once
		// before the listener gets msgType and data; a fragment without a listener is just closed.
		AbstractFragment.MsgListner listner = currentFrg.getMsgListner();
		hideSoftKeyboard();
		if (closeFrg)
			getSupportFragmentManager().popBackStackImmediate();
		if (listner != null)
			listner.onMsg(msgType, data);
	}

	/**
	 * Pops the top back-stack entry, removes both the fragment tagged tag and whatever sits in
	 * container id, then adds a new frgClass instance with args. The new fragment gets no tag and
	 * is not put on the back stack.
	 */
	public void openFragment(int id, Class<? extends AbstractFragment> frgClass,
			Bundle args, String tag) {
		hideSoftKeyboard();
		getSupportFragmentManager().popBackStackImmediate();

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager()
				.findFragmentByTag(tag);
		if (prev != null) {
			ft.remove(prev);
		}
		prev = getSupportFragmentManager().findFragmentById(id);
		if (prev != null) {
			ft.remove(prev);
		}
		AbstractFragment newFrg = (AbstractFragment) Fragment.instantiate(this,
				frgClass.getName(), args);
		ft.add(id, newFrg);
		ft.commit();
	}

	/**
	 * Replaces the container's content with a new frgClass on the back stack, after removing any
	 * fragment under tag, and sets listner for results sent through sendMsg; Back or sendMsg with
	 * closeFrg returns to the previous content.
	 */
	public void openFragmentForResult(int id,
			Class<? extends AbstractFragment> frgClass, Bundle args,
			String tag, AbstractFragment.MsgListner listner) {

		hideSoftKeyboard();

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager()
				.findFragmentByTag(tag);
		if (prev != null) {
			ft.remove(prev);
		}
		AbstractFragment newFrg = (AbstractFragment) Fragment.instantiate(this,
				frgClass.getName(), args);
		newFrg.setMsgListner(listner);
		ft.replace(id, newFrg);

		ft.addToBackStack(null);
		ft.commit();

	}	

}
