/*
 * Exercises SchActivity, the schedule editor. Each test opens it with a schid extra: -1 for a new
 * schedule, or a stored id to load one. It then fills the views directly or through the pickers
 * and dialogs the screen raises. Finally it saves, sends or deletes, and checks the stored Sch,
 * its triggers, its favourites or the result intent. The year field places every picked date in
 * the next calendar year, so the dates stay in the future on whatever day the tests run.
 */
package com.garvitro.aapi.fragement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.garvitro.aapi.AppTest;
import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.ContactActivity;
import com.garvitro.aapi.activity.SMSTmplActivity;
import com.garvitro.aapi.activity.SchActivity;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.model.Sch;
import com.garvitro.aapi.model.TriggerType;
import com.garvitro.aapi.util.general.CommonUtils;
import com.garvitro.widget.ContactAutoComplete;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The schedule screen: SchActivity with EventFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class EventFragmentTest extends AppTest {

	private final int year = Calendar.getInstance().get(Calendar.YEAR) + 1;

	private SchActivity open(int schId) {
		// An id of -1 yields a blank form, while a stored id loads that schedule's fields, as
		// editAndDeleteSchedule shows with "Hi".
		return start(SchActivity.class, new Intent().putExtra("schid", schId));
	}

	private static String text(SchActivity activity, int id) {
		// The cast to TextView also covers the EditText fields, which are read here.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void createYearlyScheduleStepByStep() {
		Contact ann = contact("Ann Lee", "5551234");
		SchActivity activity = open(-1);
		((EditText) activity.findViewById(R.id.txtSMS)).setText("Happy birthday @firstname");
		((EditText) activity.findViewById(R.id.txtContact)).setText("Ann Lee, 07700 900456, ");
		// The date click starts a walk of dialogs: date, then time, then repeat, then label.
		activity.findViewById(R.id.txtDate).performClick();
		idle();
		pickDate(year, Calendar.MARCH, 15);
		// the walk goes on: time, then repeat, then event label
		pickTime(9, 30);
		// The item index is the TriggerType ordinal. The test relies on the repeat list following
		// the enum's order.
		clickItem(TriggerType.YRLY.ordinal());
		clickItem(0); // the first seeded label
		shadowOf(activity).clickMenuItem(R.id.action_save);
		idle();

		// The save closed the screen and returned the new schedule's id in the schid result extra.
		assertTrue(activity.isFinishing());
		int schId = shadowOf(activity).getResultIntent().getIntExtra("schid", -1);
		Sch sch = db.findSchById(schId);
		assertEquals(TriggerType.YRLY, sch.getType());
		// The expected string shows that format writes the year followed by month and day digits,
		// so March 15 reads as year + "0315".
		assertEquals(year + "0315", CommonUtils.format(sch.getEventDate()));
		// formatTime writes hours and minutes as four digits, so 9:30 becomes "0930".
		assertEquals("0930", CommonUtils.formatTime(sch.getTime1()));
		assertEquals("Happy birthday @firstname", sch.getTmpl());
		// the typed contacts outlived the pickers: a known name and a new number
		assertEquals(2, sch.getContacts().size());
		assertTrue(sch.getContacts().contains(ann));
		// The bare number became a new contact, found here by its number.
		assertTrue(sch.getContacts().contains(db.findContactByNameOrNo("07700 900456")));
		// The event name is the label picked as item 0, the first entry of getEventList.
		assertEquals(db.getEventList().get(0).getName(), sch.getEventName());
		// Saving also stored the text as a favourite. Its key is the event name and the template
		// joined by "-" and upper-cased.
		assertTrue(db.getAllSMSTemplates().contains((sch.getEventName() + "-Happy birthday @firstname").toUpperCase()));
	}

	@Test
	public void weeklyScheduleAsksTwoTimesDaysAndStopDate() {
		contact("Ann Lee", "5551234");
		SchActivity activity = open(-1);
		((EditText) activity.findViewById(R.id.txtSMS)).setText("Gym?");
		((EditText) activity.findViewById(R.id.txtContact)).setText("Ann Lee, ");
		// Starting from the repeat field asks for the repeat type first. Choosing weekly brings up
		// a day list, then an end date.
		activity.findViewById(R.id.txtRepeat).performClick();
		idle();
		clickItem(TriggerType.WEEKLY.ordinal());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Monday
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // Wednesday
		positive();
		pickDate(year, Calendar.DECEMBER, 31); // repeat until
		// The expected label is built with the same CommonUtils date call, so the test does not
		// depend on how the date is worded.
		assertEquals("Every Mon Wed Till-" + CommonUtils.toUserFriendlyDate(activity,
				new GregorianCalendar(year, Calendar.DECEMBER, 31).getTime(), null, false), text(activity, R.id.txtRepeat));

		activity.findViewById(R.id.txtTime).performClick();
		idle();
		pickTime(9, 0);
		pickTime(18, 0); // the second time for a random sending time
		// A weekly schedule takes two times, shown as a range.
		assertEquals("09:00 - 18:00", text(activity, R.id.txtTime));
	}

	@Test
	public void contactsAndTemplateComeFromTheirPickers() {
		Contact ann = contact("Ann Lee", "5551234");
		SchActivity activity = open(-1);
		activity.findViewById(R.id.btnContactSearch).performClick();
		// The search button starts ContactActivity for a result. receiveResult hands back a
		// contactids list as the picker would.
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactActivity.class.getName(), picker.getComponent().getClassName());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putIntegerArrayListExtra("contactids", new ArrayList<>(Arrays.asList(ann.getId()))));
		idle();
		// Each chosen contact is written as name, " - ", number, then ", ", the same form the
		// dropdown produces.
		assertEquals("Ann Lee - 5551234, ", text(activity, R.id.txtContact));

		activity.findViewById(R.id.btnFav).performClick();
		Intent templates = shadowOf(activity).getNextStartedActivity();
		assertEquals(SMSTmplActivity.class.getName(), templates.getComponent().getClassName());
		// The template picker's choice comes back in the sms extra, and the placeholder is copied
		// into the text unchanged.
		shadowOf(activity).receiveResult(templates, Activity.RESULT_OK, new Intent().putExtra("sms", "@Birthday"));
		idle();
		assertEquals("@Birthday", text(activity, R.id.txtSMS));
	}

	@Test
	public void contactPickedFromTheDropdownJoinsTheSchedule() {
		Contact ann = contact("Ann Lee", "5551234");
		SchActivity activity = open(-1);
		ContactAutoComplete field = (ContactAutoComplete) activity.findViewById(R.id.txtContact);
		field.requestFocus();
		// Placing the cursor after "ann" lets the autocomplete match Ann Lee.
		field.setText("ann");
		field.setSelection(3);
		// The loop waits up to 50 rounds of 50 ms plus idle() until the adapter holds exactly one
		// match.
		for (int wait = 0; wait < 50 && field.getAdapter().getCount() != 1; wait++) {
			SystemClock.sleep(50);
			idle();
		}
		field.showDropDown();
		// a tap on the first row of the dropdown
		ReflectionHelpers.callInstanceMethod(AutoCompleteTextView.class, field, "performCompletion",
				ClassParameter.from(View.class, field), ClassParameter.from(int.class, 0), ClassParameter.from(long.class, 0L));
		idle();
		assertEquals("Ann Lee - 5551234, ", field.getText().toString());
		// The field keeps the chosen Contact object, not only its text, so the id can be checked.
		assertEquals(ann.getId(), field.getSelectedContacts().iterator().next().getId());
	}

	@Test
	public void saveRefusesMissingFields() {
		SchActivity activity = open(-1);
		// Saving a blank form raises one dialog that names every empty field. The message is
		// passed to each assertTrue, so a failure prints it.
		shadowOf(activity).clickMenuItem(R.id.action_save);
		idle();
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.contains(activity.getString(R.string.missing_contact)));
		assertTrue(message, message.contains(activity.getString(R.string.missing_sms_body)));
		assertTrue(message, message.contains(activity.getString(R.string.missing_event_date)));
		// The screen stays open so the user can fill the fields in.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void sendNowSchedulesTheMessageInMinutes() {
		contact("Ann Lee", "5551234");
		SchActivity activity = open(-1);
		((EditText) activity.findViewById(R.id.txtSMS)).setText("Call me");
		((EditText) activity.findViewById(R.id.txtContact)).setText("Ann Lee, 5559999, ");
		// Send asks for a confirmation, which positive() accepts. The result is a one-time
		// schedule named "Message".
		shadowOf(activity).clickMenuItem(R.id.action_send);
		idle();
		positive();
		int schId = shadowOf(activity).getResultIntent().getIntExtra("schid", -1);
		Sch sch = db.findSchById(schId);
		assertEquals(TriggerType.ONCE, sch.getType());
		assertEquals("Message", sch.getEventName());
		assertEquals(2, sch.getContacts().size());
		// Two recipients give two triggers filed under the event name "Message".
		assertEquals(2, db.searchTriggers(null, null, "Message").size());
	}

	@Test
	public void editAndDeleteSchedule() {
		// The schedule is stored directly so that the screen opens it for editing.
		Sch sch = new Sch();
		sch.setType(TriggerType.YRLY);
		sch.setEventName("BirthDay");
		sch.setEventDate(new GregorianCalendar(year, Calendar.MAY, 2).getTime());
		sch.setTime1(sch.getEventDate());
		sch.setTmpl("Hi");
		sch.addContact(contact("Ann Lee", "5551234"));
		db.insertUpdateSch(sch);

		SchActivity activity = open(sch.getId());
		assertEquals("Hi", text(activity, R.id.txtSMS));
		((EditText) activity.findViewById(R.id.txtSMS)).setText("Hello");
		shadowOf(activity).clickMenuItem(R.id.action_save);
		idle();
		assertEquals("Hello", db.findSchById(sch.getId()).getTmpl());

		// The save finished the first activity, so a second one is opened for the delete.
		activity = open(sch.getId());
		shadowOf(activity).clickMenuItem(R.id.action_delete);
		idle();
		// The delete waits for confirmation, then removes the row and shows a toast.
		positive();
		assertNull(db.findSchById(sch.getId()));
		assertEquals(activity.getString(R.string.schedule_removed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addMessageToFavourites() {
		// With auto-save of favourites turned off, btnFavAdd asks which group to file the text
		// under. commit() writes the preference before the screen reads it.
		app.getSharedPreferences("com.garvitro.aapi.pref", 0).edit()
				.putBoolean(app.getString(R.string.PREF_AUTO_SAVE_FAV), false).commit();
		SchActivity activity = open(-1);
		((EditText) activity.findViewById(R.id.txtSMS)).setText("See you soon");
		activity.findViewById(R.id.btnFavAdd).performClick();
		idle();
		AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
		// The first group's name is read from the dialog rather than hard-coded, and it forms the
		// expected key.
		String first = shadowOf(groups).getItems()[0].toString();
		clickItem(0);
		assertTrue(db.getAllSMSTemplates().contains((first + "-See you soon").toUpperCase()));
	}
}
