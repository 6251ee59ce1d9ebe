/*
 * Hosts a TriggerEditFragment that receives the launching intent's extras as its arguments. The
 * fragment is added only when the content area is empty, so re-creation reuses the one the
 * fragment manager restored.
 */
package com.garvitro.aapi.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.garvitro.aapi.fragement.TriggerEditFragment;

public class TriggerActivity extends AbstractActivity {


	@Override 
	protected void doCreate(Bundle savedInstanceState) {
		
		
		FragmentManager fm = getSupportFragmentManager();
		
		if (fm.findFragmentById(android.R.id.content) == null) {
			TriggerEditFragment sf = new TriggerEditFragment();
			sf.setArguments(getIntent().getExtras());
			fm.beginTransaction().add(android.R.id.content, sf).commit();
		}
		
	}

	@Override
	protected boolean enableHome() {
		return true;
	}

}
