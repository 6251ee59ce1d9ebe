/*
 * Drives GroupActivity under Robolectric through AppTest helpers. Contacts and groups are seeded
 * into the app database, then the activity is started. Each step acts on the fragment currently in
 * android.R.id.content and checks the database afterwards. The Contacts tab tests cover grouping,
 * editing, removing and syncing contacts. The Groups tab test creates a group, fills it, removes a
 * member, renames it and finally removes it.
 */
package com.garvitro.aapi.fragement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import com.garvitro.aapi.AppTest;
import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.GroupActivity;
import com.garvitro.aapi.model.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * Groups: GroupActivity with its Contacts and Groups tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupActivityTest extends AppTest {

	private static Fragment content(GroupActivity activity) {
		// Editing and managing swap the fragment here, so callers fetch views through this lookup
		// again after each swap.
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void contactsTabShowsGroupsAssignsEditsAndRemoves() {
		Contact ann = contact("Ann Lee", "5551234");
		contact("Bob Ray", "5555678");
		Contact family = group("Family");
		GroupActivity activity = start(GroupActivity.class, new Intent());
		assertTrue(activity.getSupportActionBar().isShowing()); // not in search mode
		ListView list = content(activity).getView().findViewById(R.id.list_view);
		assertEquals(2, list.getCount());

		// A row tap offers Edit, Group and Remove. Item 1 opens a multi-choice list of groups.
		clickRow(list, 0); // Ann: Edit, Group, Remove
		clickItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // tick Family
		positive();
		assertEquals(Arrays.asList(family.getId()), db.findGroupIdsByContactId(ann.getId()));
		// getView builds the row afresh, so its second line shows the new group name without a
		// redraw.
		assertEquals("Family", ((TwoLineListItem) list.getAdapter().getView(0, null, list)).getText2().getText().toString());

		clickRow(list, 0);
		clickItem(0); // Edit
		// The cast fails the test if any other fragment is showing.
		ContactEditFragment edit = (ContactEditFragment) content(activity);
		((android.widget.EditText) edit.getView().findViewById(R.id.txtContact)).setText("Ann Marie Lee");
		menu(activity, R.id.action_save);
		assertEquals("Ann Marie Lee", db.findContactById(ann.getId()).getContact());

		// Saving brings the list back as a new view, so the ListView is looked up again.
		list = content(activity).getView().findViewById(R.id.list_view);
		clickRow(list, 1); // Bob
		clickItem(2); // Remove
		positive();
		// The contact is gone from the database, not just from the list.
		assertNull(db.findContactByName("Bob Ray"));
	}

	@Test
	public void contactsTabSyncsThePhoneBook() {
		GroupActivity activity = start(GroupActivity.class, new Intent());
		phoneContact("Ann Lee", "5551234");
		phoneContact("Ann L", "5551234"); // the same number twice keeps one contact
		menu(activity, R.id.action_sync);
		ListView list = content(activity).getView().findViewById(R.id.list_view);
		// Two phone rows with one number give one list row.
		assertEquals(1, list.getCount());
	}

	@Test
	public void groupsTabCreatesRenamesManagesAndRemovesGroups() {
		Contact ann = contact("Ann Lee", "5551234");
		Contact bob = contact("Bob Ray", "5555678");
		GroupActivity activity = start(GroupActivity.class, new Intent());
		// Tab 1 is the Groups tab, and the returned fragment is used for its context menu.
		Fragment groups = tab(activity, 1);
		menu(activity, R.id.action_add);
		enterInDialog(R.id.txtGroup, "Family");
		Contact family = db.findContactGroupByName("Family");
		ExpandableListView list = groups.getView().findViewById(R.id.list_view);
		// The new group is both in the database and shown as the only header in the expandable
		// list.
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Family", groupTitle(list, 0));

		// Managing a group puts a contact picker in the content area. Ticking both rows and
		// pressing Done adds Ann and Bob.
		groups.onContextItemSelected(groupItem(list, 0, 1)); // Manage Contacts
		idle();
		ListView members = content(activity).getView().findViewById(R.id.list_view);
		clickRow(members, 0);
		clickRow(members, 1);
		content(activity).getView().findViewById(R.id.btnDone).performClick();
		idle();
		assertEquals(2, db.findContactIdsByGroupId(family.getId()).size());

		// Done brings back the groups tab as a new fragment, so both the fragment and its list are
		// fetched again.
		groups = content(activity);
		list = groups.getView().findViewById(R.id.list_view);
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		list.expandGroup(0);
		// Once group 0 is expanded, flat position 1 is its first child, since position 0 is the
		// header. Item 0 of that child's dialog removes the member, which leaves Bob.
		list.performItemClick(null, 1, 0); // first member: Remove From Group
		idle();
		clickItem(0);
		assertEquals(Arrays.asList(bob.getId()), db.findContactIdsByGroupId(family.getId()));

		groups.onContextItemSelected(groupItem(list, 0, 0)); // Rename
		idle();
		enterInDialog(R.id.txtGroup, "Close Family");
		// A group is stored as a Contact record whose name holds the title, so findContactById
		// reads the rename.
		assertEquals("Close Family", db.findContactById(family.getId()).getContact());

		groups.onContextItemSelected(groupItem(list, 0, 2)); // Remove Group
		idle();
		positive();
		assertNull(db.findContactById(family.getId()));
		assertTrue(db.findGroupIdsByContactId(ann.getId()).isEmpty());
	}
}
