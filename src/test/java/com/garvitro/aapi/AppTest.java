/*
 * Base class for the app's Robolectric tests. Before each test, it fetches the App, installs
 * Phone, makes AsyncTask work run inline and opens the database; after each test, it closes the
 * database. Its helpers either store data, such as contacts, groups, schedules and triggers, or
 * drive the screen, such as dialogs, menus, tabs and list clicks. Each screen helper ends with
 * idle(), so assertions see the settled state.
 */
package com.garvitro.aapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.internal.view.menu.MenuBuilder;

import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.model.ExecutionStatus;
import com.garvitro.aapi.model.Sch;
import com.garvitro.aapi.model.Trigger;
import com.garvitro.aapi.model.TriggerType;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import phone.Phone;

/**
 * Test setup: the phone's stand-ins, background tasks run at once, and the app's database.
 */
public abstract class AppTest {

	protected App app;
	protected DbInvoker db;

	@Before
	public void setUpApp() {
		app = (App) RuntimeEnvironment.getApplication();
		Phone.install(app);
		// AsyncTask background work now runs at once on the calling thread. What it posts back to
		// the main thread still waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// This is the DbInvoker the tests use both to seed data and to check what the app stored.
		db = app.getDbService(1);
		// Drops any multipart message recorded by the SMS shadow, so a test starts without one.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
	}

	@After
	public void closeDatabase() {
		// Closes the database opened in setup, so it isn't left open for the next test.
		app.forceCloseDatabase();
	}

	protected static void idle() {
		// Runs every task queued on the paused main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Picks an item of the activity's options menu as the window builds it, so the item's group
	 * and submenu are those of the menu resource.
	 */
	protected static void menu(Activity activity, int id) {
		Menu menu = new MenuBuilder(activity);
		// Creation and preparation run first, as the window does them, so findItem sees the items
		// in the state the activity leaves them.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
	}

	protected static void pickDate(int year, int month, int day) {
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, as DatePickerDialog takes it.
		dlg.updateDate(year, month, day);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static void pickTime(int hour, int minute) {
		TimePickerDialog dlg = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The hour is of the day, 0 to 23.
		dlg.updateTime(hour, minute);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static void clickItem(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	protected static void positive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static Fragment tab(SherlockFragmentActivity activity, int index) {
		// Idling lets the tab's fragment transaction run. Afterwards the fragment in
		// android.R.id.content is the one just selected.
		activity.getSupportActionBar().setSelectedNavigationItem(index);
		idle();
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	protected static String groupTitle(ExpandableListView list, int group) {
		// Builds a fresh group view with a null convertView instead of reading the row on screen,
		// so it works without any layout pass.
		return ((TextView) list.getExpandableListAdapter().getGroupView(group, false, null, list)
				.findViewById(R.id.txtTitle)).getText().toString();
	}

	protected static void clickChild(ExpandableListView list, int group, int child) {
		// Expanding first gives the child a place in the flat list that performItemClick uses.
		list.expandGroup(group);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		idle();
	}

	protected static MenuItem groupItem(ExpandableListView list, int group, int id) {
		// The info carries the group's packed position and uses the group index as its id. The
		// overridden getMenuInfo hands it to onContextItemSelected, which is how the fragment
		// learns which group was long-pressed.
		final ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null,
				ExpandableListView.getPackedPositionForGroup(group), group);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/**
	 * Clicks a row of a list as a tap does, with the row's view.
	 */
	protected static void clickRow(ListView list, int position) {
		// The row view is built fresh from the adapter, and the id is the list's own id for that
		// position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		idle();
	}

	/**
	 * Types into a field of the dialog shown last, then presses its positive button.
	 */
	protected static void enterInDialog(int field, String text) {
		((TextView) ShadowDialog.getLatestDialog().findViewById(field)).setText(text);
		positive();
	}

	protected <T extends Activity> T start(Class<T> activity, Intent intent) {
		// setup() carries the activity through creation, start and resume before the looper is
		// idled.
		T result = Robolectric.buildActivity(activity, intent).setup().get();
		idle();
		return result;
	}

	protected Contact contact(String name, String number) {
		Contact c = new Contact();
		c.setContact(name);
		c.setContactNo(number);
		// The insert leaves the id on the object, which group() reads.
		db.insertUpdateContact(c);
		return c;
	}

	/**
	 * Puts a contact into the phone's address book.
	 */
	protected void phoneContact(String name, String number) {
		ContentValues row = new ContentValues();
		row.put(CommonDataKinds.Phone.DISPLAY_NAME, name);
		row.put(CommonDataKinds.Phone.NUMBER, number);
		app.getContentResolver().insert(CommonDataKinds.Phone.CONTENT_URI, row);
	}

	/**
	 * A stored group holding the given contacts.
	 */
	protected Contact group(String name, Contact... members) {
		Contact g = new Contact();
		g.setContact(name);
		g.setGroup(true);
		// The group is stored first so that it has an id before members are assigned. With no
		// members, no assignment is made.
		db.insertUpdateContact(g);
		List<Integer> ids = new ArrayList<>();
		for (Contact c : members)
			ids.add(c.getId());
		if (!ids.isEmpty())
			db.assignContactGroup(g.getId(), ids);
		return g;
	}

	protected static Date days(int days) {
		Calendar c = Calendar.getInstance();
		// Keeps the current time of day, so days(-2) is two days ago at this moment. Calendar.add
		// carries the change across year ends.
		c.add(Calendar.DAY_OF_YEAR, days);
		return c.getTime();
	}

	/**
	 * An unsaved "BirthDay" schedule at the date's time of day.
	 */
	protected static Sch schedule(TriggerType type, Date date, String tmpl, Contact... contacts) {
		Sch sch = new Sch();
		sch.setType(type);
		sch.setEventName("BirthDay");
		sch.setEventDate(date);
		// The date serves both as the event date and as the first time of day.
		sch.setTime1(date);
		sch.setTmpl(tmpl);
		sch.setContacts(Arrays.asList(contacts));
		return sch;
	}

	/**
	 * A stored draft trigger due at the given moment.
	 */
	protected Trigger trigger(Contact contact, Date due, String event, String sms) {
		Trigger t = new Trigger();
		// The due date and the due time are the same Date.
		t.setDueOn(due);
		t.setDueTime(due);
		t.setEventName(event);
		t.setStatus(ExecutionStatus.D);
		t.setContact(contact);
		t.setSms(sms);
		t.setAutoSend(true);
		db.insertUpdateTrigger(t);
		return t;
	}
}
