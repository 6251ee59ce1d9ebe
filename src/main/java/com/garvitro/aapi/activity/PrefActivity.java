/*
 * Hosts the settings screen: doCreate puts a PrefsFragment over the content area, which binds its
 * preferences to the shared-preferences file named "com.garvitro.aapi.pref" and builds them from
 * the XML resource. The fragment's menu has one save action, and it only finishes the activity,
 * because the preference framework stores each change as it is made.
 */
package com.garvitro.aapi.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.garvitro.aapi.R;

public class PrefActivity extends AbstractActivity {

	@SuppressLint("NewApi")
	@Override
	protected void doCreate(Bundle savedInstanceState) {

		setContentView(R.layout.pref_main);
		// Uses the platform fragment manager, not the support one, because PreferenceFragment is a
		// platform fragment.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();

	}

	@Override
	protected boolean enableHome() {
		return true;
	}

	public static class PrefsFragment extends PreferenceFragment {

		@SuppressLint("NewApi")
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Must run before addPreferencesFromResource so the loaded preferences read and write
			// this named file rather than the default one.
			getPreferenceManager().setSharedPreferencesName("com.garvitro.aapi.pref");

			// Load the preferences from an XML resource
			addPreferencesFromResource(R.xml.preferences);
		}
		

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			// Without this call, onCreateOptionsMenu below is never invoked and the save action
			// does not appear.
			setHasOptionsMenu(true);
			
			
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

			inflater.inflate(R.menu.done_action, menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			switch (item.getItemId()) {
			case R.id.action_save:
				getActivity().finish();
				return true;
			}

			// Returning false leaves any item other than save to other handlers, such as the
			// activity.
			return false;
		}

	}

}
