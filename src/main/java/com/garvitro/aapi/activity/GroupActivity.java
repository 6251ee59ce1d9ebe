/*
 * Shows two action bar tabs, Contacts and Groups, each backed by a FragmentTabListner that puts
 * its fragment into the content area with the launching intent's extras as arguments. The selected
 * tab index is saved under "tab" in onSaveInstanceState and read back in doCreate, so re-creation
 * returns to the same tab.
 */
package com.garvitro.aapi.activity;

import android.content.Context;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.garvitro.aapi.fragement.ContactGroupFragment;
import com.garvitro.aapi.fragement.GroupFragment;

public class GroupActivity extends AbstractActivity {

	@Override
	protected boolean enableHome() {
		return true;
	}

	@Override
	public void doCreate(Bundle savedInstanceState) {
		final ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		String t1 = "Contacts";
		String t2 = "Groups";
			
		bar.addTab(newTab(this, bar, t1).setTabListener(new FragmentTabListner<ContactGroupFragment>(this, t1, ContactGroupFragment.class,getIntent().getExtras())));
		bar.addTab(newTab(this, bar, t2).setTabListener(new FragmentTabListner<GroupFragment>(this, t2, GroupFragment.class,getIntent().getExtras())));

		// Only a re-created activity restores the tab; a missing key falls back to index 0, the
		// Contacts tab.
		if (savedInstanceState != null)
			bar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
	}
	public ActionBar.Tab newTab(Context context, ActionBar actionbar,String title){
		ActionBar.Tab tab = actionbar.newTab();
		tab.setText(title);
		return tab;
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	}
}
