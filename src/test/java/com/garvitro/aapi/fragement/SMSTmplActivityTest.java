/*
 * Checks the template picker SMSTmplActivity across three tabs. Favourites are grouped by label,
 * Inbox is built from phone SMS rows grouped by day, and Random holds group placeholders. Each
 * test starts the activity, switches tabs where needed, and reads the picked text from the sms
 * extra of the result intent. The favourites test also deletes through the fragment's context menu
 * and checks the database.
 */
package com.garvitro.aapi.fragement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.garvitro.aapi.AppTest;
import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.SMSTmplActivity;
import com.garvitro.aapi.model.SmsTmpl;
import com.garvitro.aapi.model.TmplGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Calendar;

/**
 * The template picker: SMSTmplActivity with its Favourites, Inbox and Random tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class SMSTmplActivityTest extends AppTest {

	/**
	 * The generic return type lets callers take either an ExpandableListView or a ListView without
	 * a cast. A wrong type fails with a ClassCastException at the call.
	 */
	private static <T extends View> T listView(SMSTmplActivity activity) {
		Fragment f = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		return f.getView().findViewById(R.id.listView);
	}

	/**
	 * Builds the menu item a long-press on a child would carry. The packed position encodes the
	 * group and child indexes in one long, and the item id is 0.
	 */
	private static RoboMenuItem childItem(int group, int child) {
		final ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null,
				ExpandableListView.getPackedPositionForChild(group, child), 0);
		return new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	@Test
	public void favouritesPickAndDelete() {
		SMSTmplActivity activity = start(SMSTmplActivity.class, new Intent());
		ExpandableListView list = listView(activity);
		// Group 1 is the seeded Birthday label with two templates.
		TmplGroup birthday = (TmplGroup) list.getExpandableListAdapter().getGroup(1);
		assertEquals("Birthday", birthday.getGroup());
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));

		Fragment f = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		SmsTmpl first = (SmsTmpl) list.getExpandableListAdapter().getChild(1, 0);
		// The child is deleted once confirmed, which leaves one Birthday template. Deleting the
		// group at position 1 then removes the other.
		f.onContextItemSelected(childItem(1, 0));
		idle();
		positive();
		assertEquals(1, db.getSMSTemplate("Birthday").size());
		f.onContextItemSelected(groupItem(list, 1, 0));
		idle();
		positive();
		assertEquals(0, db.getSMSTemplate("Birthday").size());
		// The deleted template's favourite key no longer appears anywhere.
		assertFalse(db.getAllSMSTemplates().contains(("Birthday-" + first.getTemplate()).toUpperCase()));

		SmsTmpl picked = (SmsTmpl) list.getExpandableListAdapter().getChild(0, 0);
		list.expandGroup(0);
		// After expanding group 0, flat position 1 is its first child, and the click returns that
		// template.
		list.performItemClick(null, 1, 0);
		assertEquals(picked.getTemplate(), shadowOf(activity).getResultIntent().getStringExtra("sms"));

		// removing the last group leaves an empty list
		String last = ((TmplGroup) list.getExpandableListAdapter().getGroup(0)).getGroup();
		// The SQL keeps only the last group's rows. Removing that group through the menu then
		// checks the empty list.
		db.executeSQL("Delete from sms_tmpl Where tmpl_group != ?", new String[] { last });
		f.onContextItemSelected(groupItem(list, 0, 0));
		idle();
		positive();
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void inboxListsPhoneMessagesByDateNewestFirst() {
		Calendar noon = Calendar.getInstance();
		noon.setTime(days(-3));
		noon.set(Calendar.HOUR_OF_DAY, 12);
		// Two messages come a minute apart at noon three days ago, and one comes now. That gives
		// two day groups.
		long[] dates = { noon.getTimeInMillis(), noon.getTimeInMillis() + 60000, System.currentTimeMillis() };
		String[] bodies = { "See you at noon", "Running late", "Call me" };
		for (int i = 0; i < dates.length; i++) {
			ContentValues sms = new ContentValues();
			sms.put("address", "5551234");
			sms.put("body", bodies[i]);
			sms.put("date", dates[i]);
			app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		}

		SMSTmplActivity activity = start(SMSTmplActivity.class, new Intent());
		tab(activity, 1);
		ExpandableListView list = listView(activity);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		// Group 1 is the older day and child 0 its later message, 12:01, because the newest comes
		// first.
		clickChild(list, 1, 0); // three days ago, the later message
		assertEquals("Running late", shadowOf(activity).getResultIntent().getStringExtra("sms"));
	}

	@Test
	public void randomReturnsTheGroupPlaceholder() {
		SMSTmplActivity activity = start(SMSTmplActivity.class, new Intent());
		tab(activity, 2);
		clickRow((ListView) listView(activity), 0);
		// Row 0 returns the placeholder @Anniversary rather than a template's text.
		assertEquals("@Anniversary", shadowOf(activity).getResultIntent().getStringExtra("sms"));
	}
}
