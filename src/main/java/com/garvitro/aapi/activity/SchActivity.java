/*
 * Hosts an EventFragment built from the launching intent's extras and lets that fragment decide
 * whether back closes the screen.
 */
package com.garvitro.aapi.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.garvitro.aapi.fragement.AbstractFragment;
import com.garvitro.aapi.fragement.EventFragment;

public class SchActivity extends AbstractActivity {

	@Override
	protected void doCreate(Bundle savedInstanceState) {

		FragmentManager fm = getSupportFragmentManager();

		// Adds the fragment only on first creation; after re-creation the fragment manager has
		// already restored one, and adding again would stack a duplicate.
		if (fm.findFragmentById(android.R.id.content) == null) {
			EventFragment sf = new EventFragment();
			sf.setArguments(getIntent().getExtras());
			fm.beginTransaction().add(android.R.id.content, sf).commit();
		}

	}

	@Override
	protected boolean enableHome() {
		return true;
	}

	@Override
	public void onBackPressed() {
		
		AbstractFragment frg = (AbstractFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		
		// When closeOnBack returns false the press is consumed with no other effect; any other
		// fragment gets default back handling.
		if (frg instanceof EventFragment) {
			if ( ((EventFragment)frg).closeOnBack() )
				super.onBackPressed();
		}  else {
			super.onBackPressed();
		}
		
	}
}
