/*
 * Lists the device's phone-number rows, lets the user tick several, and returns the chosen
 * contacts to the calling activity. ContactLoadTask queries the rows and onComplete wraps the
 * cursor in a new ContactPhoneAdapter. A tap toggles an entry in the selection set held by the
 * hosting ContactActivity, and the adapter reads the same set to draw check marks. Save returns
 * the selected ids and finishes. New opens the system contact editor and reloads when it returns.
 * onStop closes the cursor, so onStart reloads.
 */
package com.garvitro.aapi.fragement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CheckedTextView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.AbstractActivity;
import com.garvitro.aapi.activity.ContactActivity;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import widget.listview.IndexSearchListView;
import widget.listview.SideSelector;

public class PhoneContactFragment extends AbstractFragment implements
		AbstractTask.Result<Cursor>, IndexSearchListView.OnIndexListListner,
		AdapterView.OnItemClickListener {

	private ContactPhoneAdapter mAdapter;

	/**
	 * Built on first use over cursor column 1, which is DISPLAY_NAME in the loader's projection,
	 * and pointed at the current cursor before each use.
	 */
	private AlphabetIndexer indexer;
	private ListView lstView;
	private String contactName = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Name to prefill when creating a new contact; getArguments must not be null here.
		contactName = getArguments().getString(Keys.CONTACT);
		IndexSearchListView indexLstView =
				(IndexSearchListView) getView().findViewById(R.id.lstContainer);
		lstView = indexLstView.getListView();
		indexLstView.setOnIndexListListner(this);
		lstView.setOnItemClickListener(this);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_list_action, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean responsed = true;
		switch (item.getItemId()) {
		case R.id.action_save:
			done();
			break;
		// Opens the system editor for a new contact, prefilled with contactName when one was
		// given.
		case R.id.action_new:
			Intent intent =
					new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			if (!TextUtils.isEmpty(contactName)) {
				intent.putExtra(ContactsContract.Intents.Insert.NAME, contactName);
			}
			intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
			// onActivityResult reloads for any request and result code, so a contact saved in the
			// editor shows up in the list.
			startActivityForResult(intent, 1);
			break;

		default:
			responsed = super.onOptionsItemSelected(item);
			break;
		}
		return responsed;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		load();
	}

	@Override
	public void onFilterStart() {
		// Reports the row count the adapter holds when filtering begins.
		Toast.makeText(getActivity(), " found " + mAdapter.getCount(), Toast.LENGTH_LONG).show();
		getSherlockActivity().getSupportActionBar().hide();
	}

	@Override
	public void onFilterEnd() {
		getSherlockActivity().getSupportActionBar().show();
	}

	/**
	 * Collects getId of every selected Contact and sends the list back on the activity's own
	 * intent with RESULT_OK before finishing.
	 */
	private void done() {
		ArrayList<Integer> lst = new ArrayList<Integer>();
		for (Contact c : getSelected()) {
			lst.add(c.getId());
		}
		Intent intent = getAapiActivity().getIntent();
		intent.putIntegerArrayListExtra(Keys.CONTACT_IDs, lst);
		getAapiActivity().setResult(Activity.RESULT_OK, intent);
		getAapiActivity().finish();
	}

	/**
	 * The selection belongs to ContactActivity and outlives adapter rebuilds; this cast needs the
	 * fragment to be hosted by ContactActivity.
	 */
	private Set<Contact> getSelected() {
		return ((ContactActivity) getActivity()).getSelected();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckedTextView txtView = (CheckedTextView) view;
		Cursor rs = (Cursor) parent.getItemAtPosition(position);
		// Toggle Checkbox state
		boolean found = false;
		int objectId = rs.getInt(0);
		Iterator<Contact> iter = getSelected().iterator();
		while (iter.hasNext()) {
			Contact c = iter.next();
			if (c.getPhoneId() != null && c.getPhoneId().equals(objectId)) {
				iter.remove();
				found = true;
				break;
			}
		}
		if (found) {
			txtView.setChecked(false);
		} else {
			txtView.setChecked(true);
			Contact c = new Contact();
			c.setPhoneId(rs.getInt(rs.getColumnIndex(Phone._ID)));
			c.setContact(rs.getString(rs.getColumnIndex(Phone.DISPLAY_NAME)));
			c.setContactNo(rs.getString(rs.getColumnIndex(Phone.NUMBER)));
			// The new Contact is stored through the database service before it joins the
			// selection, and done later reads its getId.
			getDbService().insertUpdateContact(c);
			getSelected().add(c);
		}
	}

	@Override
	public String[] getSections() {
		return SideSelector.ALPHABETS;
	}

	@Override
	public void onIndexSelect(int index) {
		// Nothing to index before a load has finished or after onStop has closed the cursor.
		if (mAdapter == null || mAdapter.getCursor() == null || mAdapter.getCursor().isClosed()) {
			return;
		}
		if (indexer == null) {
			StringBuilder sb = new StringBuilder();
			for (String s : SideSelector.ALPHABETS) {
				sb.append(s);
			}
			indexer = new AlphabetIndexer(mAdapter.getCursor(), 1, sb.toString());
		}
		// Each load installs a new adapter and cursor, so the cached indexer is pointed at the
		// current one before it is asked for a position.
		indexer.setCursor(mAdapter.getCursor());
		lstView.setSelection(indexer.getPositionForSection(index));
	}

	private void load() {
		// The progress view stays until onComplete or onException calls stopLoading.
		startLoading();
		new ContactLoadTask(getAapiActivity(), this).execute();
	}

	@Override
	public void onComplete(Cursor rs) {
		// A new adapter is made on every load, and the previous one's cursor is closed. Only
		// DISPLAY_NAME is mapped, and bindView overwrites the text anyway.
		if (mAdapter != null && mAdapter.getCursor() != null)
			mAdapter.getCursor().close();
		mAdapter =
				new ContactPhoneAdapter(getAapiActivity(), R.layout.contact_list_item, rs,
						new String[] { Phone.DISPLAY_NAME },
						new int[] { android.R.id.text1 });
		lstView.setAdapter(mAdapter);
		stopLoading();
	}

	@Override
	public void onException(Throwable t) {
		Log.e("com.garvitro.aapi", "Error loading Contact", t);
		Toast.makeText(getActivity(), "Error loading Contact", Toast.LENGTH_LONG).show();
		stopLoading();
	}

	/**
	 * Shows only the progress view while a load runs.
	 */
	void startLoading() {
		getView().findViewById(R.id.progressContainer).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.lstContainer).setVisibility(View.GONE);
		getView().findViewById(R.id.internalMsg).setVisibility(View.GONE);
	}

	void stopLoading() {
		getView().findViewById(R.id.progressContainer).setVisibility(View.GONE);
		// Zero rows, for example a phone with no numbers, shows the internalMsg view in place of
		// the list.
		boolean empty = lstView.getCount() == 0;
		if (empty) {
			getView().findViewById(R.id.lstContainer).setVisibility(View.GONE);
			getView().findViewById(R.id.internalMsg).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(R.id.lstContainer).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.internalMsg).setVisibility(View.GONE);
		}
	}

	@Override
	protected int getResourceId() {
		return R.layout.contact;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The cursor is closed in onStop, so coming back to the foreground runs a fresh load;
		// otherwise the open cursor is reused.
		if (mAdapter == null || mAdapter.getCursor() == null || mAdapter.getCursor().isClosed()) {
			load();
		}
	}

	@Override
	public void onStop() {
		if (mAdapter != null && mAdapter.getCursor() != null) {
			mAdapter.getCursor().close();
		}
		super.onStop();
	}

	/**
	 * Draws each row as name and number with its check state, gives letter sections for fast
	 * scroll, and can re-query the provider for a name filter.
	 */
	class ContactPhoneAdapter extends SimpleCursorAdapter implements SectionIndexer,
			FilterQueryProvider {

		private AlphabetIndexer indexer;
		/**
		 * Section 0 is "#", followed by the letters A to Z.
		 */
		private final String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		private final AbstractActivity context;

		public ContactPhoneAdapter(AbstractActivity context, int layout, Cursor c, String[] from,
				int[] to) {
			super(context, layout, c, from, to, -1);
			this.context = context;
		}

		/**
		 * Unlike the fragment's indexer, this one finds the name column by name rather than by
		 * position.
		 */
		private AlphabetIndexer getIndexer() {
			if (indexer == null) {
				indexer = new AlphabetIndexer(getCursor(), getCursor()
						.getColumnIndex(Phone.DISPLAY_NAME), mSections);
			}
			indexer.setCursor(getCursor());
			return indexer;
		}

		@Override
		public int getPositionForSection(int section) {
			// Section 0 ("#") always maps to the first row; every other section asks the indexer,
			// so section 1 ("A") goes to the first name starting with A.
			return section == 0 ? 0 : getIndexer().getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return getIndexer().getSections();
		}

		@Override
		public Cursor runQuery(CharSequence constraint) {
			final String projection[] =
					new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER };
			// Null or empty constraint returns every phone row ordered by name, as the initial
			// load does.
			if (constraint == null || constraint.length() <= 0) {
				return context.getContentResolver().query(Phone.CONTENT_URI,
						projection, null, null, Phone.DISPLAY_NAME);
			} else {
				// Case-insensitive substring match: "ann" becomes "%ANN%" and matches upper(name)
				// for a name such as "Joanne". It is uppercased with the app's locale.
				return context.getContentResolver().query(
						Phone.CONTENT_URI,
						projection,
						"upper(" + Phone.DISPLAY_NAME + ") LIKE ?",
						new String[] { "%"
								+ constraint.toString().toUpperCase(App.getAppLocale()) + "%" },
						Phone.DISPLAY_NAME + " COLLATE NOCASE ASC");
			}
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			return runQuery(constraint);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			CheckedTextView txt1 = (CheckedTextView) view;
			// Uses columns 1 and 2 by position, so the cursor must keep the order _ID,
			// DISPLAY_NAME, NUMBER.
			txt1.setText(CommonUtils.append("\n",
					new String[] { cursor.getString(1), cursor.getString(2) }));
			// Rows are recycled, so the check state is set on every bind from the shared
			// selection: checked on a phoneId match, cleared otherwise.
			int objectID = cursor.getInt(0);
			for (Contact c : getSelected()) {
				if (c.getPhoneId() != null && c.getPhoneId() == objectID) {
					txt1.setChecked(true);
					return;
				}
			}
			txt1.setChecked(false);
		}

	}

	/**
	 * Ignores the DbInvoker and queries the phone provider directly. Its projection order (_ID,
	 * DISPLAY_NAME, NUMBER) is what onItemClick, bindView and onIndexSelect read by column
	 * position.
	 */
	private class ContactLoadTask extends AbstractTask<Void, Cursor> {

		protected ContactLoadTask(AbstractActivity context, AbstractTask.Result<Cursor> resultHandler) {
			super(context, resultHandler);
		}

		@Override
		protected Cursor executeTask(DbInvoker service, Void... params) {
			final String projection[] =
					new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER };
			return PhoneContactFragment.this.getActivity().getContentResolver().query(Phone.CONTENT_URI, projection,
					null, null, Phone.DISPLAY_NAME);
		}
	}
}
