/*
 * Drives ContactActivity under Robolectric through AppTest helpers. open() seeds two contacts,
 * starts the activity with Ann's id preselected and lets queued work run. Each test then acts on
 * whatever fragment is in android.R.id.content. The tests cover the selection count in the title,
 * the ids returned on Done, the letter strip and the filter, editing and adding contacts, grouping
 * a selection, and picking from the Groups tab. The fields ann, bob and controller are set only by
 * open(), so every test calls it first.
 */
package com.garvitro.aapi.fragement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvitro.aapi.AppTest;
import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.ContactActivity;
import com.garvitro.aapi.model.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import widget.listview.SideSelector;

/**
 * The contact picker: ContactActivity with its Contacts and Groups tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest extends AppTest {

	private Contact ann;
	private Contact bob;
	/**
	 * Kept so a test can drive further lifecycle steps after setup, as editAndAddContacts does
	 * with its pause and resume cycle.
	 */
	private ActivityController<ContactActivity> controller;

	/**
	 * The contactids extra carries the preselection, so with Ann in it the title starts at "1
	 * Selected". setup() runs create, start and resume before idle() drains pending work.
	 */
	private ContactActivity open() {
		ann = contact("Ann Lee", "5551234");
		bob = contact("Bob Ray", "5555678");
		ArrayList<Integer> preselected = new ArrayList<>(Arrays.asList(ann.getId()));
		controller = Robolectric.buildActivity(ContactActivity.class,
				new Intent().putIntegerArrayListExtra("contactids", preselected)).setup();
		idle();
		return controller.get();
	}

	/**
	 * The activity swaps screens inside android.R.id.content, so this lookup returns the list, the
	 * edit form or the group picker, whichever is current.
	 */
	private static Fragment content(ContactActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private static ListView list(ContactActivity activity) {
		// Looked up afresh on each call, because a fragment swap replaces the view that holds the
		// list.
		return content(activity).getView().findViewById(R.id.list_view);
	}

	private static String title(ContactActivity activity) {
		return ((TextView) content(activity).getView().findViewById(R.id.txtTitle)).getText().toString();
	}

	@Test
	public void selectAndDoneReturnsTheIds() {
		ContactActivity activity = open();
		// Only the preselected Ann counts before any click.
		assertEquals("1 Selected", title(activity));
		// Each row click toggles that contact. Ticking Bob raises the count to 2, and the second
		// click on Ann lowers it again.
		clickRow(list(activity), 1); // Bob
		assertEquals("2 Selected", title(activity));
		clickRow(list(activity), 0); // Ann off again
		content(activity).getView().findViewById(R.id.btnDone).performClick();
		// Done returns the still-ticked ids under the same contactids key used for the
		// preselection. Ann was toggled off, which leaves only Bob.
		assertEquals(Arrays.asList(bob.getId()), shadowOf(activity).getResultIntent().getIntegerArrayListExtra("contactids"));
	}

	@Test
	public void filterAndLetterIndex() {
		ContactActivity activity = open();
		for (int i = 0; i < 10; i++)
			contact("Zed " + i, "555" + i);
		menu(activity, R.id.action_sync);
		ListView list = list(activity);
		assertEquals(12, list.getCount());

		// a touch on the letter strip jumps to the first contact of that letter, on a short list too
		int z = Arrays.asList(SideSelector.ALPHABETS).indexOf("Z");
		// With n letters and a list h pixels tall, Z's cell spans z*h/n to (z+1)*h/n, and adding
		// 0.5 puts the touch in the middle of that cell.
		float y = (z + 0.5f) * list.getHeight() / SideSelector.ALPHABETS.length;
		// x is two pixels inside the right edge, so the touch lands on the letter strip rather
		// than on a row.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, list.getWidth() - 2, y, 0));
		idle();
		// A fresh layout pass applies the pending scroll. Without it, getFirstVisiblePosition
		// would not reflect the jump. Position 2 is the first Zed, after Ann and Bob.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		assertEquals(2, list.getFirstVisiblePosition());

		EditText filter = content(activity).getView().findViewById(R.id.txtFilter);
		filter.requestFocus();
		filter.setText("bob");
		// The loop allows up to 50 rounds of a 50 ms sleep plus idle(), about 2.5 seconds, for the
		// filter result to settle. It stops as soon as one row remains.
		for (int wait = 0; wait < 50 && list.getCount() != 1; wait++) {
			SystemClock.sleep(50);
			idle();
		}
		assertEquals(1, list.getCount());
	}

	@Test
	public void editAndAddContacts() {
		ContactActivity activity = open();
		Fragment contacts = content(activity);
		// A menu item with id 1, whose menu info points at list position 1 (Bob), is handed
		// straight to the fragment as a context menu would hand it. After idle(), the content area
		// holds the edit form whose number field is written next.
		contacts.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public AdapterView.AdapterContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 1, 0);
			}
		});
		idle();
		((EditText) content(activity).getView().findViewById(R.id.txtContactNo)).setText("5550000");
		// The same controller built in open() drives this cycle.
		controller.pause().stop().restart().start().resume(); // away from the app and back: the edit stays
		idle();
		menu(activity, R.id.action_save);
		// Reading the record back by id shows that the save wrote the number typed before the
		// pause.
		assertEquals("5550000", db.findContactById(bob.getId()).getContactNo());
		menu(activity, R.id.action_sync);
		assertTrue(activity.getSupportActionBar().isShowing()); // the search field did not take focus

		// with no phone contacts app, a new contact is made in the app
		shadowOf(app).checkActivities(true);
		menu(activity, R.id.action_new);
		((EditText) content(activity).getView().findViewById(R.id.txtContact)).setText("Cy Doe");
		((EditText) content(activity).getView().findViewById(R.id.txtContactNo)).setText("5557777");
		menu(activity, R.id.action_save);
		assertEquals("5557777", db.findContactByName("Cy Doe").getContactNo());
		// Three rows: Ann, Bob and the new Cy Doe.
		assertEquals(3, list(activity).getCount());
	}

	@Test
	public void syncAndAddSelectionToANewGroup() {
		ContactActivity activity = open();
		// The phone-book entry reaches the list only through the sync, which raises the count from
		// 2 to 3.
		phoneContact("Cy Doe", "5557777");
		menu(activity, R.id.action_sync);
		assertEquals(3, list(activity).getCount());

		menu(activity, R.id.action_group);
		// The name goes into the dialog's txtGroup field. The member list that follows starts with
		// the current selection ticked.
		enterInDialog(R.id.txtGroup, "Friends");
		positive(); // all selected contacts ticked
		Contact friends = db.findContactGroupByName("Friends");
		// Only the preselected Ann was selected, so she alone joins Friends. Cy was synced but
		// never ticked.
		assertEquals(Arrays.asList(ann.getId()), db.findContactIdsByGroupId(friends.getId()));

		menu(activity, R.id.action_group);
		clickItem(0); // Friends
		clickItem(0); // Ann unticked: nobody is added
		positive();
		// Membership is unchanged: unticking Ann in this dialog neither adds her again nor removes
		// her from Friends.
		assertEquals(Arrays.asList(ann.getId()), db.findContactIdsByGroupId(friends.getId()));
	}

	@Test
	public void groupsTabPicksAWholeGroupOrSomeMembers() {
		ContactActivity activity = open();
		// Family and Work get the same two members, so the two picks below differ only in how the
		// group is taken.
		Contact family = group("Family", ann, bob);
		group("Work", ann, bob);

		// Tab 1 is the Groups tab.
		tab(activity, 1);
		clickRow(list(activity), 0); // Family, all members ticked
		positive();
		clickRow(list(activity), 1); // Work, untick Ann
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		positive();
		content(activity).getView().findViewById(R.id.btnDone).performClick();
		List<Integer> ids = shadowOf(activity).getResultIntent().getIntegerArrayListExtra("contactids");
		assertEquals(3, ids.size());
		// Taking Family whole returns the group's own id. Work with Ann unticked returns only Bob,
		// and Ann comes from the preselection, which gives three distinct ids.
		assertTrue(ids.containsAll(Arrays.asList(ann.getId(), family.getId(), bob.getId())));
	}
}
