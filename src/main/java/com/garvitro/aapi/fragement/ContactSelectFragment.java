/*
 * Shows a searchable, alphabet-indexed list of stored contacts so the user can link a contact name
 * and uid, passed in as arguments, to an existing contact or add a new one. onActivityCreated
 * builds the adapter and starts ContactLoadTask, whose cursor reaches onComplete and replaces the
 * adapter's cursor. Typed filters go through ContactAdapter.runQuery, and side-index taps go
 * through onIndexSelect. The adapter's cursor is shared state: onStop and onDetach close it, and
 * onStart reloads when it finds it closed. Picking a row, or saving through the add dialog, puts
 * the contact id into the activity's intent as "contactid", sets RESULT_OK and finishes the
 * activity.
 */
package com.garvitro.aapi.fragement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.DbProvider;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.SQLs;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.util.general.CommonUtils;

import widget.listview.IndexSearchListView;
import widget.listview.SearchIndexAdapter;
import widget.listview.SideSelector;

public class ContactSelectFragment extends AbstractFragment implements AbstractTask.Result<Cursor>,
		IndexSearchListView.OnIndexListListner, AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Shared by the initial load and by runQuery, which each append their own clauses to the SQL
	 * text it returns.
	 */
	SearchAdapter.SqlParam sqlParam = new SearchAdapter.SqlParam(SQLs.sel_contact, "  ", "display_name");
	private SearchAdapter mAdapter;
	ListView lstView;
	AlphabetIndexer indexer;
	/**
	 * Built only while null, so the "contact" and "uid" arguments are read once for each instance.
	 */
	Contact contact;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (contact == null) {
			contact = new Contact();
			String contactName = getArguments().getString("contact");
			String uid = getArguments().getString("uid");
			contact.setContact(contactName);
			contact.setFbId(uid);
		}

		// The adapter starts with no cursor, so rows appear only after ContactLoadTask hands one
		// to onComplete.
		mAdapter = new ContactAdapter(getAapiActivity(), android.R.layout.simple_list_item_1, null, new String[] { "_id" },
				new int[] { android.R.id.text1 }, sqlParam);
		IndexSearchListView indexLstView = (IndexSearchListView) getView().findViewById(R.id.searchList);
		lstView = indexLstView.getListView();
		lstView.setAdapter(mAdapter);
		indexLstView.setOnIndexListListner(this);
		lstView.setOnItemClickListener(this);
		// The load runs asynchronously, so the list stays empty until onComplete runs.
		load(sqlParam);
		((TextView) getView().findViewById(R.id.txtContact)).setText(contact.getContactOrNumber());
		getView().findViewById(R.id.btnClose).setOnClickListener(this);
		getView().findViewById(R.id.btnAdd).setOnClickListener(this);
	}

	private void load(SearchAdapter.SqlParam sqlParam) {
		new ContactLoadTask(this, this).execute(sqlParam);
	}

	@Override
	public void onFilterStart() {
		// The header is hidden for as long as a search is active, and onFilterEnd shows it again.
		getView().findViewById(R.id.header).setVisibility(View.GONE);
	}

	@Override
	public void onFilterEnd() {
		getView().findViewById(R.id.header).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnClose:
			getActivity().finish();
			break;
		case R.id.btnAdd:
			onAddEditContact();
			break;

		default:
			break;
		}
	}

	@Override
	public void onIndexSelect(int index) {
		// A jump needs a live cursor, so after onStop has closed it, taps are ignored until
		// onStart reloads.
		if (mAdapter != null && mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
			if (indexer == null) {
				StringBuilder sb = new StringBuilder();
				for (String s : SideSelector.ALPHABETS) {
					sb.append(s);
				}
				// Each character of the joined SideSelector.ALPHABETS string is one section, and
				// the indexer reads cursor column 1, the same column bindView shows on the first
				// line.
				indexer = new AlphabetIndexer(mAdapter.getCursor(), 1, sb.toString());
			}
			// The indexer is created once, but loads and filters swap the cursor, so it is pointed
			// at the current one before each lookup.
			indexer.setCursor(mAdapter.getCursor());
			// getPositionForSection gives the first row whose column 1 starts with the tapped
			// letter, or where such a row would fall.
			lstView.setSelection(indexer.getPositionForSection(index));
		}
	}

	@Override
	public String[] getSections() {
		return SideSelector.ALPHABETS;
	}

	@Override
	public void onComplete(Cursor cursor) {
		// The previous cursor is closed and detached before the new one is installed, so repeated
		// loads do not leave cursors open.
		if (mAdapter.getCursor() != null) {
			mAdapter.getCursor().close();
			mAdapter.changeCursor(null);
		}
		mAdapter.changeCursor(cursor);
	}

	@Override
	public void onDetach() {
		// Release the cursor when the fragment leaves its activity.
		if (mAdapter.getCursor() != null) {
			mAdapter.getCursor().close();
		}
		super.onDetach();
	}

	class ContactAdapter extends SearchIndexAdapter {
		public ContactAdapter(DbProvider context, int layout, Cursor rs, String[] from, int[] to,
				SearchAdapter.SqlParam sqlParam) {
			super(context, layout, rs, from, to, sqlParam);
		}

		/**
		 * With the text "ann", the SQL becomes the base query plus " Where (upper(display_name)
		 * like ? OR contact_no like ?)  Order by display_name", with the parameters "%ANN%" and
		 * "%ANN%". With null or empty text, only the ordering is added and there are no
		 * parameters.
		 */
		@Override
		public Cursor runQuery(CharSequence constraint) {
			String sqlStr = getParam().getSql();
			String[] params = new String[0];
			if (constraint != null && constraint.toString().length() > 0) {
				constraint = constraint.toString().toUpperCase(App.locale);
				sqlStr += " Where (upper(display_name) like ? OR contact_no like ?) ";
				params = new String[] { "%" + constraint.toString().toUpperCase(App.getAppLocale()) + "%", "%" + constraint + "%" };
			}

			sqlStr += " Order by display_name";
			return executeQuery(sqlStr, params);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView txt1 = (TextView) view.findViewById(android.R.id.text1);
			// Each row shows column 1 above column 2, joined by a newline through
			// CommonUtils.append.
			txt1.setText(CommonUtils.append("\n", cursor.getString(1), cursor.getString(2)));
		}
	}

	@Override
	public void onException(Throwable t) {
		// A load failure is logged under the package name and shown as a long toast, and the list
		// keeps whatever it held.
		Log.e(getActivity().getPackageName(), "Error Loading Contacts", t);
		Toast.makeText(getActivity(), "Error Loading Contacts", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStop closes the cursor but leaves it attached, so a closed cursor here means the list
		// must be reloaded. A null cursor means the first load has not finished, and it is left
		// alone.
		if (mAdapter.getCursor() != null && mAdapter.getCursor().isClosed())
			load(sqlParam);
	}

	@Override
	public void onStop() {
		super.onStop();
		// The cursor is only closed, not detached, which lets onStart detect that it is closed.
		if (mAdapter.getCursor() != null) {
			mAdapter.getCursor().close();
		}
	}

	@Override
	protected int getResourceId() {
		return R.layout.contact_select;
	}

	private class ContactLoadTask extends AbstractTask<SearchAdapter.SqlParam, Cursor> {
		private ContactLoadTask(AbstractFragment frg, AbstractTask.Result<Cursor> resultHandler) {
			super(frg.getAapiActivity(), true, true, resultHandler);
		}

		@Override
		protected Cursor executeTask(DbInvoker dbService, SearchAdapter.SqlParam... params) {
			String sqlStr = params[0].getSql();
			sqlStr += " Order by display_name";
			return dbService.executeSelect(sqlStr, new String[0]);
		}
	}

	private void onAddEditContact() {
		// The dialog gets the Contact built from the arguments. When it reports a change, that
		// contact's id at that moment is returned as "contactid" and the activity finishes with
		// RESULT_OK.
		ContactNumberDialog dlg = ContactNumberDialog.createInstance(contact, new OnDataChange() {
			@Override
			public void refresh() {
				Intent intent = getAapiActivity().getIntent();
				intent.putExtra("contactid", contact.getId());
				getAapiActivity().setResult(Activity.RESULT_OK, intent);
				getAapiActivity().finish();
			}
		});
		dlg.show(getFragmentManager(), "eventDialog");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// On a cursor-backed adapter this returns the adapter's cursor positioned at the tapped
		// row, so column 0 is that row's _id.
		Cursor rs = (Cursor) parent.getItemAtPosition(position);
		// The stored contact is reloaded by id, given the uid from the arguments, and saved before
		// its id goes back to the caller.
		Contact c = getDbService().findContactById(rs.getInt(0));
		c.setFbId(contact.getFbId());
		rs.close();
		getDbService().insertUpdateContact(c);
		Intent intent = getAapiActivity().getIntent();
		intent.putExtra("contactid", c.getId());
		getAapiActivity().setResult(Activity.RESULT_OK, intent);
		getAapiActivity().finish();
	}
}
