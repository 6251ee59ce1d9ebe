/*
 * Hosts two action-bar tabs, a contact list and a group selector, each built from the launching
 * intent's extras. It holds one set of selected contacts, reached through getSelected and seeded
 * by looking up the intent's contactids through the database service.
 */
package com.garvitro.aapi.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.garvitro.aapi.fragement.ContactFragment;
import com.garvitro.aapi.fragement.GroupSelectFragment;
import com.garvitro.aapi.model.Contact;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactActivity extends AbstractActivity {

	private static final String TAB_CONTACT = "Contacts";
	private static final String TAB_GROUP = "Groups";
	/**
	 * Returned as-is, so callers change the selection in place; it is not written to the instance
	 * state, so recreation rebuilds it from the intent.
	 */
	private final Set<Contact> selected = new HashSet<Contact>();

	@Override
	public void doCreate(Bundle savedInstanceState) {
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.addTab(bar
				.newTab()
				.setText(TAB_CONTACT)
				.setTabListener(
						new FragmentTabListner<ContactFragment>(this,
								TAB_CONTACT, ContactFragment.class, getIntent()
										.getExtras())));

		bar.addTab(bar
				.newTab()
				.setText(TAB_GROUP)
				.setTabListener(
						new FragmentTabListner<GroupSelectFragment>(this,
								TAB_GROUP, GroupSelectFragment.class, getIntent()
										.getExtras())));

		// Restores the tab saved under "tab".
		if (savedInstanceState != null)
			bar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));

		// A missing or empty contactids extra leaves the selection empty, and no lookup is run.
		List<Integer> contactIds = getIntent().getIntegerArrayListExtra("contactids");
		if (contactIds != null && !contactIds.isEmpty()) {
			selected.addAll(getDbService()
					.findContactByIds(contactIds));
		}
	}

	@Override
	protected boolean enableHome() {
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in doCreate only after both tabs are added, so the saved index always refers
		// to an existing tab.
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	}

	public Set<Contact> getSelected() {
		return selected;
	}

}
