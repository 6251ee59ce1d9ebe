/*
 * Drives the More tab of AapiMainActivity (tab 2) through its buttons; pick() answers the format
 * dialog when asked and feeds a file back as FilePickerActivity's result. CSV imports run off the
 * main thread, so await() polls until the database or dialog shows the work is done, and
 * schedule(name) finds a schedule through its sch_contact link to a contact's display name. The
 * cases cover the date, repeat and time forms an event import reads, refusing a file that lacks a
 * column, favourite-template import dropping duplicates, an export that imports back, backup and
 * restore of the database file, and the help page.
 */
package com.garvitro.aapi.fragement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.garvitro.aapi.AppTest;
import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.AapiMainActivity;
import com.garvitro.aapi.activity.FilePickerActivity;
import com.garvitro.aapi.activity.HelpActivity;
import com.garvitro.aapi.db.mapper.IntMapper;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.model.Sch;
import com.garvitro.aapi.model.TriggerType;
import com.garvitro.aapi.util.general.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.Callable;

/**
 * The More tab's files: CSV import and export, backup and restore, help.
 */
@RunWith(RobolectricTestRunner.class)
public class AapiMoreFragmentTest extends AppTest {

	/**
	 * The year after the current one, so imported dates lie ahead.
	 */
	private final int next = Calendar.getInstance().get(Calendar.YEAR) + 1;
	private AapiMainActivity activity;

	private void more() {
		activity = start(AapiMainActivity.class, new Intent());
		tab(activity, 2);
	}

	private File write(String name, String text) throws IOException {
		File file = new File(app.getFilesDir(), name);
		try (FileWriter out = new FileWriter(file)) {
			out.write(text);
		}
		return file;
	}

	/**
	 * Presses a More button, answers its format dialog when one shows, and returns the file
	 * picker's pick.
	 */
	private Intent pick(int button, File file, boolean formatDialog) {
		activity.findViewById(button).performClick();
		idle();
		// Presses the dialog's positive button, which is what opens the file picker.
		if (formatDialog)
			positive();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
		// Returns the file as a file: Uri, the form FilePickerActivity's result takes.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
		return picker;
	}

	/**
	 * Imports run on their own thread: waits for what they write, in real time (SystemClock only
	 * moves the test's clock).
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		// Up to 100 checks 50 ms apart, about 5 seconds, then a last idle() for anything the
		// import posted back to the main thread.
		for (int i = 0; i < 100 && !done.call(); i++)
			Thread.sleep(50);
		idle();
	}

	private Sch schedule(String name) {
		// The schedule is found by joining sch_contact to the contact's display name; with no
		// match, null is returned.
		Integer id = db.executeSelectOne("Select sc.sch_id From sch_contact sc inner join contact c"
				+ " ON (c._id = sc.contact_id) Where c.display_name = ?", new String[] { name }, new IntMapper());
		return id == null ? null : db.findSchById(id);
	}

	@Test
	public void importEventsReadsEachRepeatDateAndTime() throws Exception {
		// Stored with a spaced international number that the Trip row repeats, so the import must
		// reuse this contact.
		Contact gil = contact("Gil Roe", "+91 98450 12345");
		// Seven columns; the rows use dates with / or -, with and without a year, several repeat
		// forms, and 12- or 24-hour times, some left blank.
		String rows = "Name,Phone,Event,Date,Repeats,time,Message\n"
				+ "Ann Lee,5551234,BirthDay,03/15,Yearly,9:30,\"Happy birthday, @firstname\"\n"
				+ "Bob Ray,5555678,Gym,25/12/" + next + ",Weekly Weekends,06:30 PM,Gym time\n"
				+ "Cy Doe,5557777,Standup,01-05-" + next + ",Weekly Mon Wed,10:00 AM,Standup\n"
				+ "Dee Ash,5550002,Rent,06/01/" + next + ",Monthly Jan Jul,,Pay rent\n"
				+ "Eve Ng,5550003,News,06/01/" + next + ",Daily,07:00,News\n"
				+ "Gil Roe,+91 98450 12345,Trip,06/01/" + next + ",,,Bon voyage\n"
				+ "Hal Fox,5550005,Call,06/01/" + next + ",,2:05 PM,Call back\n"
				+ "Fay Li,5550004,Meeting,06/01/" + next + ",,11:15,See you\n";
		// six messages for one event and date stay six schedules
		for (int i = 1; i <= 6; i++)
			rows += "Pat " + i + ",555100" + i + ",Party,06/01/" + next + ",,,Msg " + i + "\n";
		File csv = write("events.csv", rows);
		more();
		pick(R.id.btnImport, csv, true);
		// the import has ended, events included, once its progress dialog closes
		await(() -> {
			idle();
			return !ShadowDialog.getLatestDialog().isShowing();
		});

		Sch ann = schedule("Ann Lee");
		assertEquals(TriggerType.YRLY, ann.getType());
		// The quoted cell keeps its comma inside the message.
		assertEquals("Happy birthday, @firstname", ann.getTmpl());
		assertEquals(TriggerType.WEEKLY, schedule("Bob Ray").getType());
		// "Weekly Weekends" becomes "7,1", Saturday and Sunday in Calendar's day numbers; "Mon
		// Wed" gives "2,4" in the same numbering.
		assertEquals("7,1", schedule("Bob Ray").getTrigger());
		// "06:30 PM" becomes 1830; "25/12/" plus next year is read day first.
		assertEquals("1830", CommonUtils.formatTime(schedule("Bob Ray").getTime1()));
		assertEquals(next + "1225", CommonUtils.format(schedule("Bob Ray").getEventDate()));
		assertEquals("2,4", schedule("Cy Doe").getTrigger());
		assertEquals("1000", CommonUtils.formatTime(schedule("Cy Doe").getTime1()));
		assertEquals(TriggerType.MONTHLY, schedule("Dee Ash").getType());
		// "Monthly Jan Jul" gives "0,6", months counted from 0, and the blank time falls back to
		// 0800.
		assertEquals("0,6", schedule("Dee Ash").getTrigger());
		assertEquals("0800", CommonUtils.formatTime(schedule("Dee Ash").getTime1()));
		assertEquals(TriggerType.DAILY, schedule("Eve Ng").getType());
		// A blank repeat gives a one-time schedule.
		assertEquals(TriggerType.ONCE, schedule("Fay Li").getType());
		// "2:05 PM" with a one-digit hour becomes 1405.
		assertEquals("1405", CommonUtils.formatTime(schedule("Hal Fox").getTime1()));
		for (int i = 1; i <= 6; i++)
			assertEquals("Msg " + i, schedule("Pat " + i).getTmpl());
		// a known contact with a long number is found, not added again
		assertEquals(gil.getId(), schedule("Gil Roe").getContacts().iterator().next().getId());
		assertEquals(1, (int) db.executeSelectOne("Select count(*) From contact Where display_name = ?",
				new String[] { "Gil Roe" }, new IntMapper()));
	}

	@Test
	public void importRefusesAFileMissingAColumn() throws Exception {
		// The header lacks the "time" column, so the import stops with "Invalid File format" and
		// adds no contact.
		File csv = write("bad.csv", "Name,Phone,Event,Date,Repeats,Message\nAnn Lee,5551234,BirthDay,03/15,,Hi\n");
		more();
		pick(R.id.btnImport, csv, true);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.startsWith("Invalid File format"));
		assertNull(db.findContactByName("Ann Lee"));
	}

	@Test
	public void importFavouritesSkipsStoredOnes() throws Exception {
		more();
		int before = db.getTemplateCount();
		// Only two of the four rows are new: the Birthday text is expected to be stored already,
		// the two thanks rows differ only in case and count once, and the row with no group is
		// filed under "Sms".
		File csv = write("sms.csv", "group,template\n"
				+ "Birthday,\"Happy Birthday @name, have a wonderful day!\"\n"
				+ "Thanks,Thank you so much\n"
				+ "thanks,THANK YOU SO MUCH\n"
				+ ",No group\n");
		pick(R.id.btnImportCollection, csv, true);
		await(() -> db.getTemplateCount() == before + 2);
		assertEquals(before + 2, db.getTemplateCount());
		assertEquals(1, db.getSMSTemplate("Thanks").size());
		assertEquals(1, db.getSMSTemplate("Sms").size());
	}

	@Test
	public void exportedSchedulesImportAgain() throws Exception {
		// Quotes and a comma in the template check that CSV quoting survives the round trip.
		Sch sch = schedule(TriggerType.WEEKLY, days(3), "Say \"hi\", then \"bye\"", contact("Ann Lee", "5551234"));
		sch.setTrigger("7,1");
		db.insertUpdateSch(sch);
		more();
		File folder = app.getExternalFilesDir(null);
		// Export takes a folder with no format dialog and writes aapi_schedule.csv into it.
		pick(R.id.btnExport, folder, false);
		File csv = new File(folder, "aapi_schedule.csv");
		await(() -> csv.length() > 0);

		// Both the schedule and its contact are deleted, so the import has to create both again.
		db.deleteSchedule(sch.getId());
		db.deleteContact(sch.getContacts().iterator().next().getId());
		pick(R.id.btnImport, csv, true);
		await(() -> schedule("Ann Lee") != null);
		Sch again = schedule("Ann Lee");
		assertEquals("Say \"hi\", then \"bye\"", again.getTmpl());
		assertEquals(TriggerType.WEEKLY, again.getType());
		assertEquals("7,1", again.getTrigger());
	}

	@Test
	public void backupThenRestoreBringsTheDataBack() throws Exception {
		Contact ann = contact("Ann Lee", "5551234");
		more();
		activity.findViewById(R.id.btnBackup).performClick();
		idle();
		// Backup makes one folder whose name starts with "Aapi_" in the app folder, holding
		// aapi.db.
		File[] backups = app.getAppDir().listFiles((dir, name) -> name.startsWith("Aapi_"));
		assertEquals(1, backups.length);
		File backup = new File(backups[0], "aapi.db");
		assertTrue(backup.length() > 0);

		db = app.getDbService(1);
		db.deleteContact(ann.getId());
		assertNull(db.findContactByName("Ann Lee"));
		Intent picker = pick(R.id.btnRestore, backup, false);
		// The restore picker is asked to show only ".db" files.
		assertEquals(".db", picker.getStringExtra("org.openintents.extra.FILTER"));
		// A fresh service is taken after the restore before checking that the deleted contact is
		// back.
		db = app.getDbService(1);
		assertNotNull(db.findContactByName("Ann Lee"));
	}

	@Test
	public void helpOpensItsPage() throws Exception {
		more();
		activity.findViewById(R.id.btnHelp).performClick();
		Intent help = shadowOf(activity).getNextStartedActivity();
		HelpActivity page = start(HelpActivity.class, help);
		WebView view = (WebView) page.findViewById(R.id.wv1);
		// The help button's intent opens HelpActivity, whose WebView loads help_new.htm from the
		// assets, which must exist.
		assertEquals("file:///android_asset/help_new.htm", shadowOf(view).getLastLoadedUrl());
		assertNotNull(app.getAssets().open("help_new.htm"));
	}
}
