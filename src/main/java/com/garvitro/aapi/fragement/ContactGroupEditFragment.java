/*
 * Lets the user choose which non-group contacts belong to one contact group, which is found
 * through the "contactid" fragment argument. On activity creation the group and its current member
 * ids are read into the contacts set. A checkable, alphabet-indexed list is then bound to a cursor
 * that ContactLoadTask fills from the query in sqlParam, and onComplete swaps that cursor in.
 * Tapping a row toggles its id in the set, and typed filtering runs through
 * ContactAdapter.runQuery. Saving writes the set back as the group's membership, and deleting asks
 * for confirmation first. The cursor is closed on stop and detach, and onStart reloads it when it
 * is absent or closed.
 */
package com.garvitro.aapi.fragement;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.ContactSyncTask;
import com.garvitro.aapi.activity.DbProvider;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.SQLs;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.db.mapper.DbMapper;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import widget.listview.IndexSearchListView;
import widget.listview.SearchIndexAdapter;
import widget.listview.SideSelector;

public class ContactGroupEditFragment extends AbstractFragment implements AbstractFragment.MsgListner, AbstractTask.Result<Cursor>, IndexSearchListView.OnIndexListListner, AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * The base query keeps only rows with is_group=0, so groups never show up as selectable
	 * members. runQuery and ContactLoadTask each append "Order by display_name" to it themselves.
	 */
	SearchAdapter.SqlParam sqlParam = new SearchAdapter.SqlParam(SQLs.sel_contact + " Where is_group=0 ", "  ", "display_name");
	private class ContactAdapter extends SearchIndexAdapter {

		public ContactAdapter(DbProvider context, int layout, Cursor rs, String[] from, int[] to, SearchAdapter.SqlParam sqlParam) {
			super(context, layout, rs, from, to, sqlParam);
		}

		@Override
		public Cursor runQuery(CharSequence constraint) {
			String sqlStr = getParam().getSql();
			String[] params = new String[0];
			// A null or empty constraint runs the base query with no parameters, which lists every
			// non-group contact.
			if (constraint != null && constraint.toString().length() > 0) {
				constraint = constraint.toString().toUpperCase(App.locale);
				// Both parameters carry the uppercased text, which leaves digits unchanged. Typing
				// "ann" binds "%ANN%" to the uppercased name and to contact_no alike.
				sqlStr = sqlStr + " And (upper(display_name) like ? OR contact_no like ?) ";
				params = new String[] { "%" + constraint.toString().toUpperCase(App.getAppLocale()) + "%", "%" + constraint + "%" };
			}
			sqlStr = sqlStr + " Order by display_name";
			return executeQuery(sqlStr, params);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			CheckedTextView txt1 = (CheckedTextView) view;
			String txt;
			// When column 5 reads as true, the row shows only the column 1 name with " *".
			// Otherwise it shows column 1 and column 2 on two lines.
			if (DbMapper.getBoolean(cursor, 5))
				txt = cursor.getString(1) + " *";
			else
				txt = CommonUtils.append("\n", new String[] { cursor.getString(1), cursor.getString(2) });
			txt1.setText(txt);
			int objectID = cursor.getInt(0);
			// The checked state comes from the contacts set rather than from the ListView, so a
			// recycled row shows the mark for the contact it now holds.
			txt1.setChecked(contacts.contains(objectID));
		}

	}

	private SearchAdapter mAdapter;
	ListView lstView;
	Contact group;
	AlphabetIndexer indexer;
	/**
	 * Holds the ids chosen for the group. It is seeded from the database at creation, and only
	 * done() writes it back.
	 */
	Set<Integer> contacts = new HashSet<Integer>();

	@Override
	protected int getResourceId() {
		return R.layout.group_edit;
	}

	private class ContactLoadTask extends AbstractTask<SearchAdapter.SqlParam, Cursor> {

		private ContactLoadTask(AbstractFragment frg, AbstractTask.Result<Cursor> resultHandler) {
			super(frg.getAapiActivity(), false, false, resultHandler);
		}

		@Override
		protected Cursor executeTask(DbInvoker dbService, SearchAdapter.SqlParam... params) {
			String sqlStr = params[0].getSql();
			sqlStr = sqlStr + " Order by display_name";
			return dbService.executeSelect(sqlStr, new String[] {});
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Requires the "contactid" argument. done() and deleteGroup both act on this group.
		group = getDbService().findContactById(getArguments().getInt("contactid"));
		contacts.addAll(getDbService().findContactIdsByGroupId(group.getId()));
		// The adapter starts without a cursor, so onStart's null check triggers the first load.
		mAdapter = new ContactAdapter(getAapiActivity(), android.R.layout.simple_list_item_multiple_choice, null, new String[] { "_id" }, new int[] { android.R.id.text1 }, sqlParam);
		IndexSearchListView indexLstView = (IndexSearchListView) getView().findViewById(R.id.searchList);
		indexLstView.setCancleLabel("Done");
		lstView = indexLstView.getListView();
		lstView.setAdapter(mAdapter);
		indexLstView.setOnIndexListListner(this);
		lstView.setOnItemClickListener(this);
		getView().findViewById(R.id.btnDone).setOnClickListener(this);
		setHasOptionsMenu(true);
		updateTitle();
		getAapiActivity().hideSoftKeyboard();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnDone:
			done();
			break;
		}
	}

	private void load(final SearchAdapter.SqlParam sqlParam, boolean withSync) {
		startLoading();
		if (withSync)
			new ContactSyncTask(getAapiActivity().getMyApp(), new OnDataChange() {
				@Override
				public void refresh() {
					loadContacts(sqlParam);
				}
			}).execute();
		else
			loadContacts(sqlParam);
	}

	private void loadContacts(SearchAdapter.SqlParam sqlParam) {
		// Skips the query once the fragment has left its activity, because onComplete and
		// stopLoading touch its views.
		if (!isDetached() && isAdded())
			new ContactLoadTask(this, this).execute(sqlParam);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After any activity result, contacts are synced and then reloaded.
		load(sqlParam, true);
		updateTitle();
	}

	private void updateTitle() {
		getView().findViewById(R.id.lySelected).setVisibility(View.VISIBLE);
		((TextView) getView().findViewById(R.id.txtTitle)).setText(contacts.size() + " Contacts");
	}

	@Override
	public void onFilterStart() {
		getSherlockActivity().getSupportActionBar().hide();
	}

	@Override
	public void onFilterEnd() {
		getSherlockActivity().getSupportActionBar().show();
	}

	@Override
	public void onIndexSelect(int index) {
		// The indexer needs an open cursor. Column 1 is the display name it reads letters from.
		if (mAdapter != null && mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
			if (indexer == null) {
				StringBuilder sb = new StringBuilder();
				for (String s : SideSelector.ALPHABETS) {
					sb.append(s);
				}

				// The indexer is built once from the concatenated ALPHABETS entries, which also
				// serve as the side selector's sections.
				indexer = new AlphabetIndexer(mAdapter.getCursor(), 1, sb.toString());
			}
			// The indexer is rebound on every call, because onComplete replaces the adapter's
			// cursor after each load.
			indexer.setCursor(mAdapter.getCursor());
			lstView.setSelection(indexer.getPositionForSection(index));
		}
	}

	@Override
	public String[] getSections() {
		return SideSelector.ALPHABETS;
	}

	@Override
	public void onComplete(Cursor cursor) {
		// The previous cursor is closed and cleared before the new one is set.
		if (mAdapter.getCursor() != null) {
			mAdapter.getCursor().close();
			mAdapter.changeCursor(null);
		}
		mAdapter.changeCursor(cursor);
		// Must follow changeCursor, because stopLoading decides between the list and the empty
		// message from the list's count.
		stopLoading();
	}

	@Override
	public void onDetach() {
		if (mAdapter.getCursor() != null)
			mAdapter.getCursor().close();
		super.onDetach();
	}

	@Override
	public void onException(Throwable t) {
		Log.e(getActivity().getPackageName(), "Error Loading Contacts", t);
		Toast.makeText(getActivity(), "Error Loading Contacts", Toast.LENGTH_LONG).show();
	}

	void startLoading() {
		getView().findViewById(R.id.progressContainer).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.lstContainer).setVisibility(View.GONE);
		getView().findViewById(R.id.internalMsg).setVisibility(View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mAdapter.getCursor() == null || mAdapter.getCursor().isClosed()) {
			load(sqlParam, false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mAdapter.getCursor() != null) {
			mAdapter.getCursor().close();
		}
	}

	void stopLoading() {
		getView().findViewById(R.id.progressContainer).setVisibility(View.GONE);
		boolean empty = lstView.getCount() == 0;
		// With no rows, internalMsg replaces the list container.
		if (empty) {
			getView().findViewById(R.id.lstContainer).setVisibility(View.GONE);
			getView().findViewById(R.id.internalMsg).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(R.id.lstContainer).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.internalMsg).setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_group_edit_action, menu);
	}

	private void deleteGroup() {
		DialogHelper.showConfirm(getActivity(), "Group Removal", "Are you sure to remove group " + group.getContact(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button deletes the group and leaves the screen. Any other
				// button just dismisses the dialog.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					getDbService().deleteContactGroup(group.getId());
					performBack();
					break;
				}
			}
		});
	}

	private void performBack() {
		// The back stack is popped 100 ms later from a new Handler instead of directly inside the
		// dialog's click callback.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getAapiActivity().getSupportFragmentManager().popBackStackImmediate();
			}
		}, 100);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.action_save:
			done();
			handled = true;
			break;
		case R.id.action_delete:
			// Only the dialog is shown here. The item then also reaches the superclass, whose
			// return value becomes the result.
			deleteGroup();
			// falls through to the default handling
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void done() {
		// Membership is replaced wholesale: every link for the group is removed, and the set is
		// re-added. An empty set leaves the group with no members.
		getDbService().deleteContactFromGroup(group.getId());
		if (!contacts.isEmpty())
			getDbService().assignContactGroup(group.getId(), new ArrayList<Integer>(contacts));
		getAapiActivity().hideSoftKeyboard();
		getAapiActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckedTextView txtView = (CheckedTextView) view;
		// getItemAtPosition returns the adapter's cursor moved to the tapped row. Its column 0 id
		// is the key toggled in the set.
		Cursor rs = (Cursor) parent.getItemAtPosition(position);
		int objectId = rs.getInt(0);
		if (contacts.contains(objectId)) {
			contacts.remove(objectId);
			txtView.setChecked(false);
		} else {
			contacts.add(objectId);
			txtView.setChecked(true);
		}
		// Refreshes the "N Contacts" count so it matches the set after each toggle.
		updateTitle();
	}

}
