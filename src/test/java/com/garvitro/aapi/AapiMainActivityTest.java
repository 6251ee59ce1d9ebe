/*
 * Robolectric tests that start the main activity over the app's database and check first-run
 * seeding, the phone contact sync, the permission dialogs, back navigation, and what each tab
 * shows and does. Each test stores its data through AppTest's helpers before calling main(). It
 * then drives the screen with tab, menu, clickChild and groupItem. Its checks cover both what the
 * adapters report and what the database holds afterwards.
 */
package com.garvitro.aapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.garvitro.aapi.activity.AapiMainActivity;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.activity.SchActivity;
import com.garvitro.aapi.activity.TriggerActivity;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.model.Event;
import com.garvitro.aapi.model.Sch;
import com.garvitro.aapi.model.Trigger;
import com.garvitro.aapi.model.TriggerType;
import com.garvitro.aapi.util.general.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start and the main screen's tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class AapiMainActivityTest extends AppTest {

	/**
	 * Starts a new instance each call, with the looper already idled by start(). Calling it twice
	 * in one test gives a second start over the same database, which the sync and permission tests
	 * depend on.
	 */
	private AapiMainActivity main() {
		return start(AapiMainActivity.class, new Intent());
	}

	@Test
	public void startShowsFourTabs() {
		// The tab order checked here is the one the index given to tab() means in the other tests:
		// 0 Events, 1 Schedules, 2 More, 3 Event History.
		ActionBar bar = main().getSupportActionBar();
		assertEquals(4, bar.getTabCount());
		assertEquals("Events", bar.getTabAt(0).getText());
		assertEquals("Schedules", bar.getTabAt(1).getText());
		assertEquals("More", bar.getTabAt(2).getText());
		assertEquals("Event History", bar.getTabAt(3).getText());
	}

	@Test
	public void firstRunSeedsEventsTemplatesAndSettings() {
		// Under the default locale, the seed holds BirthDay but not Diwali. Because the default
		// passed to getIntPreference is 0, reading 100 shows the first run wrote the limit.
		main();
		List<String> names = new ArrayList<>();
		for (Event e : db.getEventList())
			names.add(e.getName());
		assertTrue(names.contains("BirthDay"));
		assertFalse(names.contains("Diwali"));
		assertTrue(db.getSMSGroups().contains("Anniversary"));
		assertEquals(100, CommonUtils.getIntPreference(app, R.string.PREF_MAX_SMS_LIMIT, 0));
		assertTrue(CommonUtils.getBooleanPreference(app, R.string.PREF_AUTO_SMS_STATUS));
	}

	@Test
	@Config(qualifiers = "en-rIN")
	public void firstRunInIndiaSeedsIndianData() {
		// The en-rIN qualifier gives an Indian locale. That adds Diwali both as an event and as an
		// SMS group.
		main();
		List<String> names = new ArrayList<>();
		for (Event e : db.getEventList())
			names.add(e.getName());
		assertTrue(names.contains("Diwali"));
		assertTrue(db.getSMSGroups().contains("Diwali"));
	}

	@Test
	public void contactsSyncFromThePhoneAtMostHourly() {
		// Both starts fall within the same test, well inside an hour. So Bob Ray staying unknown
		// after the second start shows the sync did not run again, while Ann Lee arrived with her
		// number and a phone id.
		phoneContact("Ann Lee", "+15551234");
		main();
		idle();
		Contact synced = db.findContactByName("Ann Lee");
		assertEquals("+15551234", synced.getContactNo());
		assertNotNull(synced.getPhoneId());

		phoneContact("Bob Ray", "5555678");
		main();
		idle();
		assertEquals(null, db.findContactByName("Bob Ray"));
	}

	@Test
	public void permissionChecksAskOnceAndSendATestMessage() {
		main();
		assertEquals("App should have permission to read contacts, Continue ?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// with contacts on the phone, the SMS check follows; without, it waits for the next start
		assertEquals("App should have permission to read contacts, Continue ?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Clears the recorded dialogs, so the next getLatestAlertDialog reflects only what the
		// next start shows.
		ShadowAlertDialog.reset();
		phoneContact("Ann Lee", "5551234");
		main();
		// With a phone contact present, this start asks about SMS instead. Accepting sends a test
		// message to a fixed number, which the SMS shadow records.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("dummy message"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("123456789", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		ShadowAlertDialog.reset();
		// After reset, a third start that shows no dialog proves neither question is asked again
		// once accepted.
		main();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backOnAnotherTabReturnsToEvents() {
		AapiMainActivity activity = main();
		// Back from tab 2 first returns to Events without finishing. Only a second back on Events
		// finishes the activity.
		tab(activity, 2);
		activity.onBackPressed();
		assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void schedulesTabGroupsByContactFiltersAndOpensOne() {
		// Ann gets a yearly and a weekly schedule and Bob a daily one, so two contact groups are
		// expected. The weekly trigger "7,1" is expected to read as "Every Weekends". The ids
		// compared after the click are those the inserts left on these objects.
		Contact ann = contact("Ann Lee", "5551234");
		Sch birthday = schedule(TriggerType.YRLY, days(20), "Hi", ann);
		db.insertUpdateSch(birthday);
		Sch gym = schedule(TriggerType.WEEKLY, days(1), "Gym", ann);
		gym.setTrigger("7,1");
		db.insertUpdateSch(gym);
		db.insertUpdateSch(schedule(TriggerType.DAILY, days(1), "News", contact("Bob Ray", "5555678")));
		AapiMainActivity activity = main();
		Fragment schedules = tab(activity, 1);
		ExpandableListView list = schedules.getView().findViewById(R.id.list_view);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		// Group order between the two contacts isn't fixed, so Ann's group is found by its title
		// prefix.
		int annGroup = groupTitle(list, 0).startsWith("Ann") ? 0 : 1;
		assertEquals("Ann Lee (2)", groupTitle(list, annGroup));
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(annGroup));
		List<String> repeats = new ArrayList<>();
		for (int i = 0; i < 2; i++)
			repeats.add(((TextView) list.getExpandableListAdapter().getChildView(annGroup, i, false, null, list)
					.findViewById(R.id.txtSubTitle)).getText().toString());
		assertTrue(repeats.toString(), repeats.contains("Every Weekends"));
		assertTrue(repeats.toString(), repeats.contains("Yearly -" + new SimpleDateFormat("MMM dd", App.locale).format(days(20))));

		// Either of Ann's schedules may sort first, so the opened intent may carry either id.
		clickChild(list, annGroup, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(SchActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getIntExtra("schid", -1) == gym.getId() || open.getIntExtra("schid", -1) == birthday.getId());

		EditText filter = schedules.getView().findViewById(R.id.txtFilter);
		filter.requestFocus();
		filter.setText("bob");
		// The filtered list isn't in place right after setText. The loop polls up to 50 times,
		// sleeping 50 ms and idling each time, so for at most about 2.5 seconds. Lower-case "bob"
		// matching "Bob Ray" shows the filter ignores case.
		for (int wait = 0; wait < 50 && list.getExpandableListAdapter().getGroupCount() != 1; wait++) {
			SystemClock.sleep(50);
			idle();
		}
		assertEquals("Bob Ray", groupTitle(list, 0));
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void scheduleGroupNeverReportsMoreChildrenThanItHolds() {
		Contact ann = contact("Ann Lee", "5551234");
		db.insertUpdateSch(schedule(TriggerType.YRLY, days(20), "Hi", ann));
		// The second schedule started nine days ago and stopped two days ago. The title still
		// counts both schedules, yet the adapter must report only one child.
		Sch stopped = schedule(TriggerType.DAILY, days(-9), "Old", ann);
		stopped.setStopDate(days(-2));
		db.insertUpdateSch(stopped);
		ExpandableListView list = tab(main(), 1).getView().findViewById(R.id.list_view);
		assertEquals("Ann Lee (2)", groupTitle(list, 0));
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void eventsTabFiltersRenamesRemovesAndOpens() {
		Contact ann = contact("Ann Lee", "5551234");
		// The triggers fall 3, 20 and 40 days ahead. So "next 15 days" keeps one BirthDay trigger,
		// and group 1 is Meeting.
		trigger(ann, days(3), "BirthDay", "Hi");
		trigger(ann, days(20), "BirthDay", "Hi again");
		Trigger meeting = trigger(ann, days(40), "Meeting", "See you");
		AapiMainActivity activity = main();
		ExpandableListView list = tab(activity, 0).getView().findViewById(R.id.listView);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals("BirthDay (2)", groupTitle(list, 0));

		menu(activity, R.id.action_next_15_days);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals("BirthDay (1)", groupTitle(list, 0));
		menu(activity, R.id.action_All);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());

		clickChild(list, 1, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(TriggerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals((int) meeting.getId(), open.getIntExtra("triggerId", -1));

		// long-press a group: rename its label to a stored one, then remove all of its events
		Fragment events = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Context item 1 on group 1 opens the list of stored labels. Picking "Reminder" moves the
		// Meeting trigger and renames its group.
		events.onContextItemSelected(groupItem(list, 1, 1));
		idle();
		AlertDialog labels = ShadowAlertDialog.getLatestAlertDialog();
		int label = Arrays.asList(shadowOf(labels).getItems()).indexOf("Reminder");
		shadowOf(labels).clickOnItem(label);
		idle();
		assertEquals("Reminder", db.findTriggerById(meeting.getId()).getEventName());
		assertEquals("Reminder (1)", groupTitle(list, 1));

		// Context item 2 asks for confirmation. Accepting deletes the group's triggers, leaving
		// only BirthDay.
		events.onContextItemSelected(groupItem(list, 1, 2));
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(null, db.findTriggerById(meeting.getId()));
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void historyTabShowsPastTriggersNewestFirst() {
		Contact ann = contact("Ann Lee", "5551234");
		// Two triggers lie in the past and one in the future. The first child of the first group
		// is the one two days back, newer than the one five days back.
		trigger(ann, days(-5), "BirthDay", "old");
		trigger(ann, days(-2), "BirthDay", "newer");
		trigger(ann, days(2), "BirthDay", "coming");
		AapiMainActivity activity = main();
		ExpandableListView list = tab(activity, 3).getView().findViewById(R.id.listView);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals("newer", ((Trigger) list.getExpandableListAdapter().getChild(0, 0)).getSms());
		assertNotNull(groupTitle(list, 1));
	}
}
