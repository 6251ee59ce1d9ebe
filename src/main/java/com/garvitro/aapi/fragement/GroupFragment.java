/*
 * Lists contact groups in an expandable list, where each group row expands to its member contacts,
 * and offers add, rename, member management and removal. load runs a GroupLoadTask that reads all
 * groups through the database service and hands them to onComplete, which resets the adapter.
 * After GroupDialog, the delete confirmation or the remove-from-group menu changes data, load runs
 * again and rebuilds the list from the database. startLoading and stopLoading switch between the
 * progress, list and empty-message views.
 */
package com.garvitro.aapi.fragement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvitro.aapi.R;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import widget.listview.IndexSearchExpListView;
import widget.listview.IndexSearchListView;
import widget.listview.IndexableExpListView;
import widget.listview.SideSelector;

public class GroupFragment extends AbstractFragment implements AbstractFragment.MsgListner,
		AbstractTask.Result<List<GroupFragment.ContactGroup>>, IndexSearchListView.OnIndexListListner,
		ExpandableListView.OnChildClickListener {
	
	private GroupAdapter mAdapter;
	
	private IndexableExpListView listView;
	
	AlphabetIndexer indexer;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new GroupAdapter(getAapiActivity(), R.layout.group_item,
				android.R.layout.simple_list_item_1, new ArrayList<ContactGroup>());

		final IndexSearchExpListView indexLstView = (IndexSearchExpListView)  getView()
				.findViewById(R.id.searchList);
		indexLstView.setCancleLabel("Done");
		// The text filter is hidden, so only the list and its side index are used here.
		indexLstView.getTxtFilter().setVisibility(View.GONE);
		listView = indexLstView.getListView();

		listView.setAdapter(mAdapter);
		indexLstView.setOnIndexListListner(this);
		listView.setOnChildClickListener(this);
		// Long-pressed rows get the options built in onCreateContextMenu.
		registerForContextMenu(listView);
		setHasOptionsMenu(true);
		load();
	}
	
	@Override
	public void onIndexSelect(int index) {
		
	}

	private void onAddEditGroup(ContactGroup group){		
		// The refresh callback reloads the whole list, so a saved group shows its stored name and
		// member count.
		GroupDialog dlg=GroupDialog.createInstance(group, new OnDataChange(){

			@Override
			public void refresh() {
				load();
			}});
		dlg.show(getFragmentManager(), "groupDialog");
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.group_action, menu);
	}



	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case R.id.action_add: {
			// A new ContactGroup has group id 0, which GroupDialog treats as a new group.
			onAddEditGroup(new ContactGroup());
			break;
		}
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean res = false;
		// Item ids 0, 1 and 2 match the Rename, Manage Contacts and Remove Group entries added in
		// onCreateContextMenu. A child row leaves res false, so the event is passed on.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			res = true;

			int groupPosition = ExpandableListView
					.getPackedPositionGroup(info.packedPosition);
			final ContactGroup group = (ContactGroup) mAdapter
					.getGroup(groupPosition);

			switch (item.getItemId()) {
			case 0:
				onAddEditGroup(group);
				break;
			case 1:
				manageContactsInGroup(group);
				break;
			case 2:
				openDeleteMenu(group);
				break;
			default:
				break;

			}

		}
		return res;
	}

	private void manageContactsInGroup(ContactGroup group) {
		Bundle args = new Bundle();
		// The group id and name go to ContactGroupEditFragment under the keys contactid and
		// contactgroup; it is opened for a result back to this fragment's id.
		args.putInt("contactid", group.getGroupId());
		args.putString("contactgroup",group.getGroupName());
		getAapiActivity().openFragmentForResult(getId(),
				ContactGroupEditFragment.class, args, "ContactGroupEditFragment",
				null);
	}

	private void openDeleteMenu(final ContactGroup group) {
		DialogHelper.showConfirm(getActivity(), "Group Removal",
				"Are you sure to remove group " + group.getGroupName(),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Only the positive button deletes and reloads; any other button
							// leaves the group untouched.
							deleteContactGroup(group);
							load();
							break;
						default:
							break;
						}
					}
				});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		// Any row that is not a child gets the three group actions; member rows use the click menu
		// from onChildClick instead.
		if (type != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			menu.add(0, 0, 1, "Rename");
			menu.add(0, 1, 2, "Manage Contacts");
			menu.add(0, 2, 3, "Remove Group");
		}

	}

	private void deleteContactGroup(ContactGroup group) {
		getDbService().deleteContactGroup(group.getGroupId());
	}

	private void load() {		
		startLoading();
		new GroupLoadTask(this, this).execute();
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
	public String[] getSections() {
		return SideSelector.ALPHABETS;
	}

	@Override
	public void onComplete(List<ContactGroup> data) {
		// Every group is collapsed before the data is swapped, so expanded state does not carry
		// over to a different group at the same position.
		for(int i=0;i<listView.getCount();i++){
			listView.collapseGroup(i);
		}
		mAdapter.setData(data);
		stopLoading();
	}

	@Override
	public void onException(Throwable t) {
		Log.e(getActivity().getPackageName(), "Error Loading Contacts", t);
		Toast.makeText(getActivity(), "Error Loading Contacts",
				Toast.LENGTH_LONG).show();
	}

	void startLoading() {
		// Returns early once the fragment is leaving or detached, because the task can finish
		// after the screen is gone. It is called from load and again from the task's onPreExecute.
		if (isRemoving() || isDetached() || !isAdded()) {
			return;
		}
		getView().findViewById(R.id.progressContainer).setVisibility(
				View.VISIBLE);
		getView().findViewById(R.id.lstContainer).setVisibility(View.GONE);
		getView().findViewById(R.id.internalMsg).setVisibility(View.GONE);

	}

	void stopLoading() {
		if (isRemoving() || isDetached() || !isAdded()) {
			return;
		}
		getView().findViewById(R.id.progressContainer).setVisibility(View.GONE);
		// Empty is judged from the list's row count after setData, so zero groups shows the
		// internal message instead of the list.
		boolean empty = listView.getCount() == 0;
		if (empty) {
			getView().findViewById(R.id.lstContainer).setVisibility(View.GONE);
			getView().findViewById(R.id.internalMsg).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(R.id.lstContainer)
					.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.internalMsg).setVisibility(View.GONE);
		}

	}

	@Override
	protected int getResourceId() {
		return R.layout.group;
	}
	/**
	 * Single-item menu for a member row. Choosing it passes the group id and the contact's id to
	 * removeContactGroup, then reloads.
	 */
	private void openMenu(final ContactGroup group,final Contact c){
		String menu[]={"Remove From Group"};	
		AlertDialog dlg=new AlertDialog.Builder(getActivity())
		.setItems(menu, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					getDbService().removeContactGroup(group.getGroupId(), c.getId());
					load();
					break;
				}
				
				
			}
		}).create();
		
		dlg.show();
	}
	@Override
	public boolean onChildClick(ExpandableListView lstView, View view,
			int groupPosition, int childPosition, long id) {
		ContactGroup group=(ContactGroup) mAdapter.getGroup(groupPosition);
		Contact c=(Contact) mAdapter.getChild(groupPosition, childPosition);
		openMenu(group, c);
		// Returning true marks the child click as handled.
		return true;
	}

	private class GroupLoadTask extends AbstractTask<Void, List<ContactGroup>> {
		private GroupLoadTask(AbstractFragment frg,
				AbstractTask.Result<List<ContactGroup>> resultHandler) {
			super(frg.getAapiActivity(), false, false, resultHandler);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startLoading();
		}

		@Override
		protected List<ContactGroup> executeTask(DbInvoker dbService,
				Void... params) {
			// logs the raw contact/group links before loading the groups
			Cursor rs=dbService.executeSelect("Select contact_id,group_id from contact_group", new String[0]);
			getContext().getMyApp().log("Loading group");
			while(rs.moveToNext()){
				getContext().getMyApp().log(rs.getString(0)+"  "+rs.getString(1));
			}
			// The cursor is closed before the groups are fetched; the logged rows do not feed into
			// the result.
			rs.close();
			return dbService.getAllContactGroup(true);
		}

		@Override
		protected void onPostExecute(List<ContactGroup> result) {
			super.onPostExecute(result);
			stopLoading();
		}
	}

	/**
	 * Row model for one group: its id, its name and a member list that the adapter reads through
	 * GroupItem. A groupId of 0 marks a group not yet stored, and GroupDialog uses that to choose
	 * create or rename.
	 */
	public static class ContactGroup implements ExpandableFilterAdapter.GroupItem<Contact>{

		private int groupId;
		private String groupName;
		
		private boolean loaded=false;
		
		private final List<Contact> contacts=new ArrayList<Contact>();

		@Override
		public boolean isLoaded() {
			return loaded;
		}

		@Override
		public List<Contact> getChilds() {
			return contacts;
		}

		@Override
		public void loadChilds(List<Contact> collection) {
			
		}

		@Override
		public int getChildCount() {
			return contacts.size();
		}

		public String getGroupName() {
			return groupName;
		}

		public void setGroupName(String groupName) {
			this.groupName = groupName;
		}

		public int getGroupId() {
			return groupId;
		}

		public void setGroupId(int groupId) {
			this.groupId = groupId;
		}

		public void setLoaded(boolean loaded) {
			this.loaded = loaded;
		}
	}	
	
	private class GroupAdapter extends ExpandableFilterAdapter<Contact,ContactGroup> {

		public GroupAdapter(Context context, int groupLayout, int childLayout,
				List<ContactGroup> objects) {
			super(context, groupLayout, childLayout, objects);
		}

		@Override
		protected List<Contact> loadChilds(ContactGroup groupItem) {
			// A group's members are queried by its id when the adapter needs its children.
			return getDbService().findContactByGroupId(groupItem.groupId);
		}

		@Override
		protected void bindChildView(View view, int groupPosition,
				int childPosition, boolean isLastChild, ViewGroup parent) {

			// Each member row shows the name and the number joined by a newline.
			final Contact item = (Contact) getChild(groupPosition, childPosition);
			((TextView) view).setText(CommonUtils.append("\n",
					new String[]{item.getContact(),
					item.getContactNo()}));
		}

		@Override
		protected boolean accept(ContactGroup item, String constraint) {
			// Only the group text is lowercased, with App.locale; the constraint is compared as
			// given.
			String valueText = item.toString().toLowerCase(App.locale);
			return valueText.contains(constraint);
		}

		@Override
		protected void bindGroupView(View view, int groupPosition, ViewGroup parent) {
			// The subtitle is the member count as text, for example "3" for three members.
			final ContactGroup item = (ContactGroup) getGroup(groupPosition);
			((TextView) view.findViewById(R.id.txtTitle)).setText(item.getGroupName());
			((TextView) view.findViewById(R.id.txtSubTitle)).setText("" + item.getChildCount());
		}
	}	
}
