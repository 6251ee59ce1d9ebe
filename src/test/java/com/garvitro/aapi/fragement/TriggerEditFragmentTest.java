/*
 * Tests TriggerActivity, which shows one Trigger chosen by the triggerId extra. open() seeds Ann
 * and a BirthDay trigger five days out, then starts the screen. The tests edit and save, send at
 * once through the SmsManager shadow, delete, and open the owning schedule. After each, they check
 * the database or the started intent.
 */
package com.garvitro.aapi.fragement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garvitro.aapi.AppTest;
import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.SchActivity;
import com.garvitro.aapi.activity.TriggerActivity;
import com.garvitro.aapi.model.ExecutionStatus;
import com.garvitro.aapi.model.Sch;
import com.garvitro.aapi.model.Trigger;
import com.garvitro.aapi.model.TriggerType;
import com.garvitro.aapi.util.general.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/**
 * One event: TriggerActivity with TriggerEditFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerEditFragmentTest extends AppTest {

	/**
	 * Set by open(), or directly in opensItsSchedule, so each test can read the stored trigger
	 * back by id.
	 */
	private Trigger trigger;

	private TriggerActivity open() {
		trigger = trigger(contact("Ann Lee", "5551234"), days(5), "BirthDay", "Hi @name");
		return start(TriggerActivity.class, new Intent().putExtra("triggerId", trigger.getId()));
	}

	@Test
	public void viewEditAndSave() {
		TriggerActivity activity = open();
		assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.txtContact)).getText().toString());
		// A freshly made trigger shows the status Drafted.
		assertEquals("Drafted", ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());
		// the typed text outlives the date and time picks
		((EditText) activity.findViewById(R.id.txtSMS)).setText("Hello Ann");
		activity.findViewById(R.id.txtDate).performClick();
		idle();
		Calendar day = Calendar.getInstance();
		// Nine days ahead, so the new date differs from the stored one five days out.
		day.add(Calendar.DAY_OF_YEAR, 9);
		pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		activity.findViewById(R.id.txtTime).performClick();
		idle();
		pickTime(7, 45);
		menu(activity, R.id.action_save);

		Trigger saved = db.findTriggerById(trigger.getId());
		assertEquals("Hello Ann", saved.getSms());
		// Both dates are compared as formatted strings, so the time of day does not matter.
		assertEquals(CommonUtils.format(day.getTime()), CommonUtils.format(saved.getDueOn()));
		assertEquals("0745", CommonUtils.formatTime(saved.getDueTime()));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sendNowSendsAtOnce() {
		TriggerActivity activity = open();
		((EditText) activity.findViewById(R.id.txtSMS)).setText("Hello now");
		menu(activity, R.id.action_send);
		positive();
		// The shadow records the last multipart send. The short text goes out as one part to Ann's
		// number.
		assertEquals("5551234", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals("[Hello now]", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().toString());
		// Sending marks the trigger with status S.
		assertEquals(ExecutionStatus.S, db.findTriggerById(trigger.getId()).getStatus());
	}

	@Test
	public void deleteRemovesTheEvent() {
		TriggerActivity activity = open();
		menu(activity, R.id.action_delete);
		positive();
		assertNull(db.findTriggerById(trigger.getId()));
		// Confirming the delete removes the row and closes the screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void opensItsSchedule() {
		Sch sch = schedule(TriggerType.YRLY, days(5), "Hi", contact("Bob Ray", "5555678"));
		db.insertUpdateSch(sch);
		trigger = trigger(sch.getContacts().iterator().next(), days(5), "BirthDay", "Hi");
		// setSchId ties the trigger to the schedule that the action_sch menu opens.
		trigger.setSchId(sch.getId());
		db.insertUpdateTrigger(trigger);
		TriggerActivity activity = start(TriggerActivity.class, new Intent().putExtra("triggerId", trigger.getId()));
		menu(activity, R.id.action_sch);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SchActivity.class.getName(), next.getComponent().getClassName());
		// The id is unboxed to int to match getIntExtra. The extra uses the schid key that
		// SchActivity is opened with.
		assertEquals((int) sch.getId(), next.getIntExtra("schid", -1));
	}
}
