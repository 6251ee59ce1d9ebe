/*
 * Tests the SMS scheduling chain: SendSMSService.calculateTriggers turns a saved Sch into draft
 * Trigger rows, and SMSTrigger.executeTriggers sends given triggers through SmsManager and records
 * a status or an error text on each. AppTest helpers (schedule, contact, group, trigger, days)
 * build fixtures in db, and triggers() reads a schedule's triggers back by event name. Robolectric
 * shadows capture sent messages, their sent intents, alarms, broadcasts and widget views, so tests
 * check what would have gone out. Further cases cover nextOccurance for each repeat type, the two
 * receivers and the widget.
 */
package com.garvitro.aapi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.garvitro.aapi.AppTest;
import com.garvitro.aapi.R;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.model.ExecutionStatus;
import com.garvitro.aapi.model.Sch;
import com.garvitro.aapi.model.SmsTmpl;
import com.garvitro.aapi.model.Trigger;
import com.garvitro.aapi.model.TriggerType;
import com.garvitro.aapi.util.general.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;


/**
 * The scheduler: saved schedules give triggers, the alarm intent sends the due ones.
 */
@RunWith(RobolectricTestRunner.class)
public class SMSTriggerTest extends AppTest {

	@Before
	public void setUp() {
		// Auto-send starts on in every test; the "Aapi is OFF" case turns it off on purpose.
		CommonUtils.updatePrefDefault(app, R.string.PREF_AUTO_SMS_STATUS, true);
	}

	private List<Trigger> triggers(Sch sch) {
		// Only the event-name filter is given; the other two are null.
		return db.searchTriggers(null, null, sch.getEventName());
	}

	private Trigger dueNow(Contact contact, String sms) {
		// A trigger due at this moment, under the event name "Message".
		return trigger(contact, new Date(), "Message", sms);
	}

	@Test
	public void savedScheduleGivesTriggersForEachReminderDay() {
		Sch sch = schedule(TriggerType.ONCE, days(3), "Hi", contact("Ann Lee", "5551234"));
		// A reminder of 2 days on an event 3 days ahead gives three triggers, for days 1, 2 and 3:
		// the event day and the two days before it.
		sch.setReminder(2);
		db.insertUpdateSch(sch);
		SendSMSService.calculateTriggers(app, sch.getId());

		List<Trigger> lst = triggers(sch);
		assertEquals(3, lst.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(CommonUtils.format(days(i + 1)), CommonUtils.format(lst.get(i).getDueOn()));
			// D is the draft status a trigger holds before it is sent.
			assertEquals(ExecutionStatus.D, lst.get(i).getStatus());
		}
		// a second calculation replaces the drafts instead of adding to them
		SendSMSService.calculateTriggers(app, sch.getId());
		assertEquals(3, triggers(sch).size());
	}

	@Test
	public void reminderDaysBeforeTodayAreSkipped() {
		Sch sch = schedule(TriggerType.ONCE, days(1), "Hi", contact("Ann Lee", "5551234"));
		// Five reminder days before an event tomorrow would reach four days into the past; none of
		// those days may produce a trigger.
		sch.setReminder(5);
		db.insertUpdateSch(sch);
		SendSMSService.calculateTriggers(app, sch.getId());
		for (Trigger t : triggers(sch)) {
			assertTrue(CommonUtils.compareWithToday(t.getDueOn()) <= 0);
		}
	}

	@Test
	public void placeholdersAreFilledWhenTriggersAreMade() {
		// A template in group "Wishes" supplies the text for the @wishes placeholder.
		SmsTmpl quote = new SmsTmpl();
		quote.setGroup("Wishes");
		quote.setTemplate("Have a great year!");
		db.insertUpdateTemplate(quote);
		// Placeholders match in any case: @firstname and @LASTNAME take the first and last words
		// of the three-word name, dropping the middle one, @name keeps the full name, and @date
		// becomes the event date in user-friendly form.
		Sch sch = schedule(TriggerType.ONCE, days(2), "Hi @firstname @LASTNAME (@name) on @date. @wishes",
				contact("Ann Maria Lee", "5551234"));
		db.insertUpdateSch(sch);
		SendSMSService.calculateTriggers(app, sch.getId());

		String date = CommonUtils.toUserFriendlyDate(app, sch.getEventDate(), null, false);
		assertEquals("Hi Ann Lee (Ann Maria Lee) on " + date + ". Have a great year!", triggers(sch).get(0).getSms());
	}

	@Test
	public void alarmSendsDueTriggersAndSchedulesTheNextAlarm() {
		Calendar due = Calendar.getInstance();
		// Due one minute ahead, and the service run below is still expected to send it.
		due.add(Calendar.MINUTE, 1);
		Sch sch = schedule(TriggerType.ONCE, due.getTime(), "Happy birthday @firstname", contact("Ann Lee", "5551234"));
		db.insertUpdateSch(sch);
		SendSMSService.calculateTriggers(app, sch.getId());

		SendSMSService service = Robolectric.buildService(SendSMSService.class).create().get();
		// "AapiSchedular" is the action the service handles; the next alarm carries the same
		// action, so each run arranges the following one.
		service.onHandleIntent(new Intent("AapiSchedular"));

		// Even a one-part text goes out through the multipart call, so its params are read from
		// there.
		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault())
				.getLastSentMultipartTextMessageParams();
		assertEquals("5551234", sent.getDestinationAddress());
		assertEquals(Arrays.asList("Happy birthday Ann"), sent.getParts());
		Trigger t = triggers(sch).get(0);
		// S marks the trigger as sent.
		assertEquals(ExecutionStatus.S, t.getStatus());

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals("AapiSchedular", shadowOf(alarm.operation).getSavedIntent().getAction());
		boolean widgetUpdated = false;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			widgetUpdated |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction());
		assertTrue(widgetUpdated);
	}

	@Test
	public void longMessageIsSentInParts() {
		StringBuilder text = new StringBuilder();
		// 30 copies of "long text " make 300 characters, more than the 160 one SMS can hold, so
		// the text goes out in two parts that join back to the original.
		for (int i = 0; i < 30; i++)
			text.append("long text ");
		Trigger t = dueNow(contact("Ann Lee", "5551234"), text.toString());
		// The third flag forces a send past the switch and the limit; both flags are off here.
		new SMSTrigger(app).executeTriggers(new ArrayList<>(Arrays.asList(t)), false, false);
		List<String> parts = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts();
		assertEquals(2, parts.size());
		assertEquals(text.toString(), parts.get(0) + parts.get(1));
	}

	@Test
	public void sendChecksStoreTheirReasons() {
		Trigger noNumber = dueNow(contact("Ann Lee", null), "Hi");
		// A text of a single space counts as empty, just like a missing number.
		Trigger noText = dueNow(contact("Bob", "5550000"), " ");
		new SMSTrigger(app).executeTriggers(new ArrayList<>(Arrays.asList(noNumber, noText)), false, false);
		assertEquals("Empty Number", db.findTriggerById(noNumber.getId()).getErrorMsg());
		assertEquals("Empty Msg", db.findTriggerById(noText.getId()).getErrorMsg());
		assertEquals(ExecutionStatus.F, db.findTriggerById(noText.getId()).getStatus());

		// the limit counts the messages of the same batch
		app.getSharedPreferences(App.PREF_KEY, 0).edit().putString(app.getString(R.string.PREF_MAX_SMS_LIMIT), "1").commit();
		Trigger first = dueNow(contact("Al", "5550003"), "Hi");
		Trigger second = dueNow(contact("Bo", "5550004"), "Hi");
		// With a limit of 1, the first is sent and the second refused, because the count includes
		// messages sent earlier in the same call.
		new SMSTrigger(app).executeTriggers(new ArrayList<>(Arrays.asList(first, second)), false, false);
		assertEquals(ExecutionStatus.S, db.findTriggerById(first.getId()).getStatus());
		assertEquals("SMS Limit Over", db.findTriggerById(second.getId()).getErrorMsg());
		// Clears the last-sent record so the null check further down sees only sends made after
		// this point.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();

		// A limit of 0 refuses even the first message.
		app.getSharedPreferences(App.PREF_KEY, 0).edit().putString(app.getString(R.string.PREF_MAX_SMS_LIMIT), "0").commit();
		Trigger overLimit = dueNow(contact("Cy", "5550001"), "Hi");
		new SMSTrigger(app).executeTriggers(new ArrayList<>(Arrays.asList(overLimit)), false, false);
		assertEquals("SMS Limit Over", db.findTriggerById(overLimit.getId()).getErrorMsg());

		app.getSharedPreferences(App.PREF_KEY, 0).edit().putBoolean(app.getString(R.string.PREF_AUTO_SMS_STATUS), false).commit();
		Trigger off = dueNow(contact("Dee", "5550002"), "Hi");
		new SMSTrigger(app).executeTriggers(new ArrayList<>(Arrays.asList(off)), false, false);
		assertEquals("Aapi is OFF", db.findTriggerById(off.getId()).getErrorMsg());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

		// a forced send passes the switch and the limit
		new SMSTrigger(app).executeTriggers(new ArrayList<>(Arrays.asList(off)), false, true);
		assertEquals("5550002", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
	}

	@Test
	public void groupTriggerGoesToEachMember() {
		// A group contact with two members; each member gets their own message, with @firstname
		// filled for that member.
		Contact group = group("Family", contact("Ann Lee", "5551234"), contact("Bob Ray", "5555678"));

		app.getSharedPreferences(App.PREF_KEY, 0).edit().putBoolean(app.getString(R.string.PREF_INSERT_SMS_SENT), true).commit();
		Trigger t = dueNow(group, "Dear @firstname");
		new SMSTrigger(app).executeTriggers(new ArrayList<>(Arrays.asList(t)), false, false);

		// each member's message is also filed in the phone's sent folder, from a background thread
		List<String> texts = new ArrayList<>();
		// Polls up to 50 times, re-reading the whole sent folder each pass, and stops once two
		// rows are there.
		for (int wait = 0; wait < 50 && texts.size() < 2; wait++) {
			SystemClock.sleep(100);
			texts.clear();
			Cursor sent = app.getContentResolver().query(Uri.parse("content://sms/sent"), null, null, null, null);
			while (sent.moveToNext())
				texts.add(sent.getString(sent.getColumnIndex("address")) + ":" + sent.getString(sent.getColumnIndex("body")));
			sent.close();
		}
		assertTrue(texts.toString(), texts.contains("5551234:Dear Ann"));
		assertTrue(texts.toString(), texts.contains("5555678:Dear Bob"));
	}

	private int sentReceivers() {
		// Each sent message registers a receiver for this action, and it goes away once that
		// message's report arrives, so this count tracks pending reports.
		return shadowOf(app).getReceiversForIntent(new Intent("com.garvitro.aapi.sms.send")).size();
	}

	@Test
	public void failedSendReportMarksItsOwnTriggerFailed() {
		Trigger ann = dueNow(contact("Ann Lee", "5551234"), "Hi");
		Trigger bob = dueNow(contact("Bob Ray", "5555678"), "Hi");
		new SMSTrigger(app).executeTriggers(new ArrayList<>(Arrays.asList(ann, bob)), false, false);
		assertEquals(ExecutionStatus.S, db.findTriggerById(ann.getId()).getStatus());

		// the phone reports a failure through the sent intent of the message sent last
		ShadowSmsManager.TextMultipartParams last = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		// Which message went out last depends on send order, so the failing trigger is worked out
		// from the destination number.
		Trigger failing = last.getDestinationAddress().equals("5551234") ? ann : bob;
		Trigger other = failing == ann ? bob : ann;
		// the other message's report arrives first, and its receiver goes
		int receivers = sentReceivers();
		// The "_id" extra names the trigger a report belongs to.
		Intent ok = new Intent("com.garvitro.aapi.sms.send").putExtra("_id", other.getId());
		app.sendOrderedBroadcast(ok, null, null, null, Activity.RESULT_OK, null, null);
		idle();
		assertEquals(receivers - 1, sentReceivers());
		// The real sent intent captured with the last message, so the failure reaches that
		// message's own trigger.
		Intent sent = shadowOf(last.getSentIntents().get(0)).getSavedIntent();
		// Reported with RESULT_ERROR_NO_SERVICE as the result code, which should be recorded as
		// status F with an error text starting "ERROR_NO_SERVICE".
		app.sendOrderedBroadcast(sent, null, null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
		idle();
		assertEquals(receivers - 2, sentReceivers());
		Trigger failed = db.findTriggerById(failing.getId());
		assertEquals(ExecutionStatus.F, failed.getStatus());
		assertTrue(failed.getErrorMsg().startsWith("ERROR_NO_SERVICE"));
		assertEquals(ExecutionStatus.S, db.findTriggerById(other.getId()).getStatus());
	}

	@Test
	public void nextOccurrenceForEachRepeatType() {
		Date past = days(-10);
		// ONCE returns the start date as given, even when it is past.
		assertEquals(CommonUtils.format(past),
				CommonUtils.format(SMSTrigger.nextOccurance(TriggerType.ONCE, null, past, null, null, null)));
		// DAILY with a start still ahead returns that start.
		assertEquals(CommonUtils.format(days(5)),
				CommonUtils.format(SMSTrigger.nextOccurance(TriggerType.DAILY, null, days(5), null, null, null)));
		// a daily schedule whose slot has passed today is due tomorrow
		Calendar early = Calendar.getInstance();
		// Midnight today makes sure today's slot has passed whenever the test runs.
		early.set(Calendar.HOUR_OF_DAY, 0);
		early.set(Calendar.MINUTE, 0);
		Date daily = SMSTrigger.nextOccurance(TriggerType.DAILY, null, past, early.getTime(), null, null);
		assertTrue(CommonUtils.compareWithToday(daily) <= 0);

		Calendar in3 = Calendar.getInstance();
		in3.add(Calendar.DAY_OF_YEAR, 3);
		// WEEKLY takes day-of-week numbers as text in Calendar's numbering, Sunday being 1; asking
		// for the weekday three days ahead gives that date, and an empty list gives null.
		Date weekly = SMSTrigger.nextOccurance(TriggerType.WEEKLY, "" + in3.get(Calendar.DAY_OF_WEEK), past, null,
				null, null);
		assertEquals(CommonUtils.format(in3.getTime()), CommonUtils.format(weekly));
		assertNull(SMSTrigger.nextOccurance(TriggerType.WEEKLY, "", past, null, null, null));

		Calendar nextMonth = Calendar.getInstance();
		nextMonth.set(Calendar.DAY_OF_MONTH, 1);
		nextMonth.add(Calendar.MONTH, 1);
		// MONTHLY takes month numbers in Calendar's 0-based form; a start on the first day of next
		// month, listed in the months, is returned as is.
		Date monthly = SMSTrigger.nextOccurance(TriggerType.MONTHLY, "" + nextMonth.get(Calendar.MONTH),
				nextMonth.getTime(), null, null, null);
		assertEquals(CommonUtils.format(nextMonth.getTime()), CommonUtils.format(monthly));

		// A birthday yesterday, 30 years back, has already passed this year, so the next one is
		// yesterday's date a year from now.
		Calendar birthday = Calendar.getInstance();
		birthday.add(Calendar.DAY_OF_YEAR, -1);
		birthday.add(Calendar.YEAR, -30);
		Calendar expected = Calendar.getInstance();
		expected.add(Calendar.DAY_OF_YEAR, -1);
		expected.add(Calendar.YEAR, 1);
		assertEquals(CommonUtils.format(expected.getTime()),
				CommonUtils.format(SMSTrigger.nextOccurance(TriggerType.YRLY, null, birthday.getTime(), null, null, null)));

		// The last argument is an end date; ending yesterday leaves no occurrence, so null.
		assertNull(SMSTrigger.nextOccurance(TriggerType.DAILY, null, past, null, null, days(-1)));
	}

	@Test
	public void receiversStartTheService() {
		// Both the boot-completed broadcast and the SMS sent action start SendSMSService.
		new AapiBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(SendSMSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		new SMSBroadcastReceiver().onReceive(app, new Intent("com.garvitro.aapi.sms.send"));
		assertEquals(SendSMSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void widgetShowsUpcomingNonDailyEvents() {
		// A yearly birthday 4 days ahead and a daily schedule 1 day ahead; only the yearly one may
		// reach the widget.
		Sch birthday = schedule(TriggerType.YRLY, days(4), "Hi", contact("Ann Lee", "5551234"));
		db.insertUpdateSch(birthday);
		SendSMSService.calculateTriggers(app, birthday.getId());
		Sch daily = schedule(TriggerType.DAILY, days(1), "Hi", contact("Bob Ray", "5555678"));
		daily.setEventName("Daily news");
		db.insertUpdateSch(daily);
		SendSMSService.calculateTriggers(app, daily.getId());

		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// createWidget runs the provider's update into the given layout, so the text can be read
		// back.
		int id = shadowOf(manager).createWidget(AapiWidgetProvider.class, R.layout.widget);
		String text = ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.txtTitle)).getText().toString();
		// The widget text starts with the event name and then the contact name, each on its own
		// line.
		assertTrue(text, text.startsWith("BirthDay\nAnn Lee\n"));
		assertTrue(text, !text.contains("Daily news"));
		assertNotNull(new ComponentName(app, AapiWidgetProvider.class));
	}
}
