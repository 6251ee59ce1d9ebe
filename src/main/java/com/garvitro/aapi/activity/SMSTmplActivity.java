/*
 * Builds a tabbed screen of message template sources, each tab a FragmentTabListner given the
 * launching intent's extras. Favourites is always added, Inbox only when the app reports
 * telephony, and Random unless the intent sets randomMsg to false. Back presses go first to the
 * fragment in the content area, and the selected tab index is saved and restored under "tab".
 */
package com.garvitro.aapi.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.garvitro.aapi.fragement.AbstractFragment;
import com.garvitro.aapi.fragement.SMSCategoryFragment;
import com.garvitro.aapi.fragement.SMSInboxFragment;
import com.garvitro.aapi.fragement.SmsTmplFragment;

public class SMSTmplActivity extends AbstractActivity {
	
	private static final String TAB_FAV = "Favourites";
	private static final String TAB_INBOX = "Inbox";
	private static final String TAB_RANDOM = "Random";
	
	@Override
	public void doCreate(Bundle savedInstanceState) {
		
		final ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// Defaults to true, so Random is shown when the extra is absent.
		boolean showRandom = getIntent().getBooleanExtra("randomMsg", true);
		
		ActionBar.TabListener l = null;
		l = new FragmentTabListner<SmsTmplFragment>(this, TAB_FAV, SmsTmplFragment.class, getIntent().getExtras());
		ActionBar.Tab tab = bar.newTab().setText(TAB_FAV).setTabListener(l);
		bar.addTab(tab);
		
		if (getMyApp().hasTelephony()) {
			l = new FragmentTabListner<SMSInboxFragment>(this, TAB_INBOX ,SMSInboxFragment.class, getIntent().getExtras());
			tab = bar.newTab().setText(TAB_INBOX).setTabListener(l);
			bar.addTab(tab);
		}
		
		if (showRandom) {
			l = new FragmentTabListner<SMSCategoryFragment>(this, TAB_RANDOM ,SMSCategoryFragment.class, getIntent().getExtras());
			tab = bar.newTab().setText(TAB_RANDOM).setTabListener(l);
			bar.addTab(tab);
		}

		// The saved index counts only the tabs added above: without telephony, index 1 is Random
		// rather than Inbox.
		if (savedInstanceState != null)
			bar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
		
	}

	@Override
	protected boolean enableHome() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		AbstractFragment frg = (AbstractFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		// A fragment that returns false from onBackPress keeps the activity open and only gets the
		// toast; with no fragment in the content area, back closes as usual.
		if (frg == null || frg.onBackPress())
			super.onBackPressed();
		else
			Toast.makeText(this, "Press back again to exit.", Toast.LENGTH_SHORT).show();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	}
	
}
