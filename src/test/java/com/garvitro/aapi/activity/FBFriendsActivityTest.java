/*
 * Tests FBFriendsActivity on rows written straight into the FacebookStore database before each
 * test: two friends of user 1 with birthdays 10 and 100 days ahead, and three events, one of them
 * long past. Each test opens the activity with open() and then reads whatever fragment sits in
 * android.R.id.content, along with its list_view, to check rows, clicks and the intents started.
 * The cases cover the birthday tab's order and schedule intent, linking a friend who has no
 * contact through ContactPickerActivity, adding a number in the picker (also across saved state),
 * the two event tabs, and logout.
 */
package com.garvitro.aapi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookStore;
import com.facebook.Session;
import com.garvitro.aapi.AppTest;
import com.garvitro.aapi.R;
import com.garvitro.aapi.fragement.FbFriendsFragment;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.model.FbEvent;
import com.garvitro.aapi.model.TriggerType;
import com.garvitro.aapi.util.general.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * Facebook birthdays and events, on the stand-in's store.
 */
@RunWith(RobolectricTestRunner.class)
public class FBFriendsActivityTest extends AppTest {

	/**
	 * The year after the current one, so the event dates built from it stay ahead whenever the
	 * tests run; for a current year Y, event 10 falls on January 5 of Y+1.
	 */
	private final int next = Calendar.getInstance().get(Calendar.YEAR) + 1;
	private FBFriendsActivity activity;

	@Before
	public void putFriendsAndEvents() {
		// Closes a session left over from an earlier test, so every test starts logged out; the
		// logout test then expects no active session at all.
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
		// The two birthday offsets, 10 and 100 days ahead, fix the order the birthday tab is
		// expected to show.
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.DAY_OF_YEAR, 10);
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DAY_OF_YEAR, 100);
		SQLiteDatabase fb = new FacebookStore(app).getWritableDatabase();
		// The birthday for uid 2 is written as month/day with no year, while uid 3's at the next
		// insert adds a year, so both forms are read; a date 100 days out on March 7 is stored as
		// "03/07".
		fb.execSQL("insert into user values ('2','Ann Lee','later','" + String.format("%02d/%02d",
				later.get(Calendar.MONTH) + 1, later.get(Calendar.DAY_OF_MONTH)) + "',null)");
		fb.execSQL("insert into user values ('3','Bob Ray','soon','" + String.format("%02d/%02d/1990",
				soon.get(Calendar.MONTH) + 1, soon.get(Calendar.DAY_OF_MONTH)) + "',null)");
		// Makes users 2 and 3 friends of user 1, which gives the two rows of the birthday tab.
		fb.execSQL("insert into friend values ('1','2'), ('1','3')");
		// Event 10 starts January 5 of next year at 18:30 UTC, event 11 lies in 2001 and so is
		// past, and event 12 carries only a date, which the events tab treats as all day.
		fb.execSQL("insert into event values ('10','Party','" + next + "-01-05T18:30:00+0000','At home','Ann Lee'),"
				+ " ('11','Gone','2001-01-05T18:30:00+0000','Long ago','Bob Ray'),"
				+ " ('12','Talk','" + next + "-02-01','All day','Me')");
		// Event 10 has users 2 and 3 as members, which "View Friends" later counts as 2; event 12
		// has only user 1, so nobody else is listed for it.
		fb.execSQL("insert into event_member values ('10','2'), ('10','3'), ('11','3'), ('12','1')");
		fb.close();
	}

	/**
	 * Looked up afresh on each call, because tab switches and list clicks change what the content
	 * area shows.
	 */
	private Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private ListView list() {
		return (ListView) content().getView().findViewById(R.id.list_view);
	}

	/**
	 * idle() runs the queued main-looper work, so the lists are filled before anything is
	 * asserted.
	 */
	private void open() {
		activity = start(FBFriendsActivity.class, new Intent());
		idle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void birthdaysByNextBirthdayOpenAYearlySchedule() throws Exception {
		Contact ann = contact("Ann Lee", "5551234");
		// Ann's picture, stored by an earlier showing, is read from its file
		File pictures = new File(app.getCacheDir(), "images");
		pictures.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(pictures, "2.png"))) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		open();
		// Three tabs: birthdays, the user's own events (index 1) and friends' events (index 2).
		assertEquals(3, activity.getSupportActionBar().getTabCount());
		ListView list = list();
		assertEquals(2, list.getCount());
		// Sorted by next birthday: uid 3, due in 10 days, comes before uid 2, due in 100.
		assertEquals("Bob Ray", ((FbFriendsFragment.FbUser) list.getItemAtPosition(0)).getUserName());
		// Row 1 is uid 2, whose picture can only come from the file written above.
		assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.com_facebook_picker_image)).getDrawable());

		// uid 2's name matches a stored contact, so the click goes straight to SchActivity rather
		// than to the picker.
		clickRow(list, 1); // Ann has a contact
		Intent schedule = shadowOf(activity).getNextStartedActivity();
		assertEquals(SchActivity.class.getName(), schedule.getComponent().getClassName());
		assertEquals((int) ann.getId(), schedule.getIntExtra("contactid", -1));
		assertEquals(TriggerType.YRLY.getId(), schedule.getIntExtra("trgTypeId", -1));
		assertEquals("BirthDay", schedule.getStringExtra("eventName"));
		assertEquals("0900", schedule.getStringExtra("time1"));
		// The click also stores the friend's uid on the matched contact.
		assertEquals("2", db.findContactById(ann.getId()).getFbId());
	}

	@Test
	public void friendWithoutContactIsLinkedThroughThePicker() {
		Contact bob = contact("Robert Ray", "5555678");
		open();
		// The stored contact is named differently from uid 3, so no match is found and
		// ContactPickerActivity starts instead.
		clickRow(list(), 0); // Bob: no contact by that name
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactPickerActivity.class.getName(), picker.getComponent().getClassName());

		ActivityController<ContactPickerActivity> controller = Robolectric.buildActivity(ContactPickerActivity.class, picker).setup();
		// Sending the picker away and back checks that its reloaded list still holds the contact
		// at row 0.
		controller.pause().stop().restart().start().resume(); // away and back: the list reloads
		idle();
		ContactPickerActivity pick = controller.get();
		ListView contacts = (ListView) pick.findViewById(R.id.list_view);
		clickRow(contacts, 0);
		// The link to uid 3 is written when the row is clicked, before any result goes back.
		assertEquals("3", db.findContactById(bob.getId()).getFbId());
		// Feeds the picker's result back to FBFriendsActivity as if the picker had finished, and
		// that result leads on to SchActivity for the linked contact.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		idle();
		Intent schedule = shadowOf(activity).getNextStartedActivity();
		assertEquals(SchActivity.class.getName(), schedule.getComponent().getClassName());
		assertEquals((int) bob.getId(), schedule.getIntExtra("contactid", -1));
	}

	@Test
	public void pickerAddsANumberForTheFriend() {
		ContactPickerActivity pick = start(ContactPickerActivity.class,
				new Intent().putExtra("uid", "3").putExtra("contact", "Bob Ray"));
		// btnAdd opens a number dialog; the number entered creates a contact with the friend's
		// name, linked to uid 3, and that contact becomes the picker's result.
		pick.findViewById(R.id.btnAdd).performClick();
		idle();
		enterInDialog(R.id.txtNumber, "5550009");
		Contact bob = db.findContactByFbId("3");
		assertEquals("Bob Ray", bob.getContact());
		assertEquals("5550009", bob.getContactNo());
		assertEquals((int) bob.getId(), shadowOf(pick).getResultIntent().getIntExtra("contactid", -1));

		// the app is killed with the number dialog open, then restored: the dialog still saves
		Intent intent = new Intent().putExtra("uid", "4").putExtra("contact", "Cy Doe");
		ActivityController<ContactPickerActivity> first = Robolectric.buildActivity(ContactPickerActivity.class, intent).setup();
		first.get().findViewById(R.id.btnAdd).performClick();
		idle();
		Bundle state = new Bundle();
		// State is saved while the dialog is open, and a new picker is built from that bundle; the
		// restored dialog must still create the contact for uid 4.
		first.saveInstanceState(state);
		Robolectric.buildActivity(ContactPickerActivity.class, intent).setup(state);
		idle();
		enterInDialog(R.id.txtNumber, "5550010");
		assertEquals("5550010", db.findContactByFbId("4").getContactNo());
	}

	@Test
	public void myAndFriendsEventsCreateSchedulesAndShowWhoGoes() {
		open();
		tab(activity, 1);
		assertEquals(1, list().getCount()); // my event, all day
		FbEvent talk = (FbEvent) list().getItemAtPosition(0);
		// The shown name is the event name and its last stored column joined by " - ".
		assertEquals("Talk - Me", talk.getName());
		// A date-only value still gives January... here February 1 of next year, formatted as
		// year, month and day digits, e.g. "(Y+1)0201".
		assertEquals(next + "0201", CommonUtils.format(talk.getEventDate()));

		tab(activity, 2);
		// Friends' events leave out event 11, whose 2001 date has passed.
		assertEquals(1, list().getCount()); // the coming friends' event, not the past one
		clickRow(list(), 0);
		// A row click opens a list of choices: item 0 creates a schedule, item 1 shows who goes.
		clickItem(0); // Create Schedule
		Intent schedule = shadowOf(activity).getNextStartedActivity();
		// Expected from the stored start of event 10: January 5 of next year at 18:30, scheduled
		// once.
		assertEquals(next + "0105", schedule.getStringExtra("date"));
		assertEquals("1830", schedule.getStringExtra("time1"));
		assertEquals(TriggerType.ONCE.getId(), schedule.getIntExtra("trgTypeId", -1));

		clickRow(list(), 0);
		clickItem(1); // View Friends
		assertEquals(2, list().getCount());

		tab(activity, 1);
		clickRow(list(), 0);
		clickItem(1); // nobody else goes to my talk
		assertEquals(0, list().getCount());
		// An empty member list shows this message in the title view in place of rows.
		assertEquals("Sorry ! No Record found", ((TextView) content().getView().findViewById(R.id.txtTitle)).getText().toString());
	}

	@Test
	public void logoutClosesTheScreen() {
		open();
		// The logout menu item both finishes the screen and clears the active session.
		menu(activity, R.id.action_logout);
		assertTrue(activity.isFinishing());
		assertNull(Session.getActiveSession());
	}
}
