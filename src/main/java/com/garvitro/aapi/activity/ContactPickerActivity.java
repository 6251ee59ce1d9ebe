/*
 * Shows a single contact-selection fragment in the activity's content area, handing it the
 * launching intent's extras, with the home button enabled.
 */
package com.garvitro.aapi.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.garvitro.aapi.fragement.ContactSelectFragment;

public class ContactPickerActivity extends AbstractActivity {

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager has already restored the fragment, so adding it
		// again would stack a duplicate.
		if (fm.findFragmentById(android.R.id.content) == null) {
			ContactSelectFragment frg = new ContactSelectFragment();
			frg.setArguments(getIntent().getExtras());
			fm.beginTransaction().add(android.R.id.content, frg).commit();
		}
	}

	@Override
	protected boolean enableHome() {
		return true;
	}


}
