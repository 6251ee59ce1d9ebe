/*
 * Lets the user pick contact groups, or chosen members of a group, and returns their ids to the
 * calling activity. ContactLoadTask fetches the groups into a multiple-choice list. The selection
 * lives in the Set held by ContactActivity, and row ticks, the title counter and the final result
 * all read that set. Tapping an unselected group opens a dialog of its members, tapping a selected
 * entry removes it, and Done returns every selected id and finishes the activity.
 */
package com.garvitro.aapi.fragement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.AbstractActivity;
import com.garvitro.aapi.activity.ContactActivity;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import widget.listview.IndexAdapter;
import widget.listview.IndexSearchListView;
import widget.listview.SideSelector;

public class GroupSelectFragment extends AbstractFragment implements
		AbstractTask.Result<List<Contact>>, IndexSearchListView.OnIndexListListner,AdapterView.OnItemClickListener,View.OnClickListener
		{

	private ContactGroupTextAdapter mAdapter;
	
	ListView lstView;
	AlphabetIndexer indexer;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new ContactGroupTextAdapter(getAapiActivity(),
				android.R.layout.simple_list_item_multiple_choice,
				new ArrayList<Contact>());

		final IndexSearchListView indexLstView = (IndexSearchListView) getView()
				.findViewById(R.id.searchList);


		lstView = indexLstView.getListView();

		lstView.setAdapter(mAdapter);
		indexLstView.setOnIndexListListner(this);
		lstView.setOnItemClickListener(this);
		getView().findViewById(R.id.btnDone).setOnClickListener(this);
		updateTitle();
		load();
	}
	
	/**
	 * The "N Selected" bar shows only when the set is non-empty; for example, two picked entries
	 * give "2 Selected".
	 */
	private void updateTitle(){
		int size=getSelected().size();
		if(size>0){
			getView().findViewById(R.id.lySelected).setVisibility(View.VISIBLE);
			((TextView)getView().findViewById(R.id.txtTitle)).setText(""+size+" Selected");
		}else{
			getView().findViewById(R.id.lySelected).setVisibility(View.GONE);
		}
	}
	
	private void onGroupSelect(final Contact group){
		// Members are fetched on the click itself; a group with no members shows a toast and adds
		// nothing.
		final List<Contact> contacts = getDbService().findContactByGroup(group.getId());
		if(contacts.size()==0){			
				Toast.makeText(getActivity(), "No Contacts Found for this group",
						Toast.LENGTH_LONG).show();
			
			return;
		}
		// checked is shared by both dialog listeners: the multi-choice listener writes it as boxes
		// change, and the Done action reads it. Every box starts ticked.
		final boolean[] checked=new boolean[contacts.size()];
		String[] labels=new String[contacts.size()];
		int i=0;
		for(Contact c:contacts){
			labels[i]=c.getContactOrNumber();
			checked[i]=true;
			i++;			
		}		
		
		DialogInterface.OnClickListener action=new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					List<Contact> selectedContacts=new ArrayList<Contact>();
					for(int i=0;i<checked.length;i++){
						if(checked[i]){
							selectedContacts.add(contacts.get(i));
							
						}
					}
					// all members kept: select the group itself instead of its contacts
					if(contacts.size()==selectedContacts.size()){
						getSelected().add(group);
					}else{
						// With 3 members and one unticked, the 2 kept Contacts are added one by
						// one; with all unticked, nothing is added.
						getSelected().addAll(selectedContacts);
					}					
					// Redraw so that getView re-reads the set and ticks the matching rows.
					mAdapter.notifyDataSetChanged();
					updateTitle();
					break;

				default:
					break;
				}
				
			}
		};
		
		AlertDialog dlg = new AlertDialog.Builder(getActivity())
				.setMultiChoiceItems(labels, checked,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								checked[which]=isChecked;
								
							}
						}).setPositiveButton("Done", action)
				.setTitle("Found "+contacts.size() + " Contacts").create();

		dlg.show();
	}
	
	private Set<Contact> getSelected(){
		// The selection is held by the host ContactActivity, not by this fragment.
		return ((ContactActivity)getActivity()).getSelected();
	}
	
	private void load() {		
		new ContactLoadTask(this, this).execute();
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
		
	}

	@Override
	public String[] getSections() {
		return SideSelector.ALPHABETS;
	}

	@Override
	public void onComplete(final List<Contact> data) {
		// Clearing first means a reload replaces rows rather than appending them. The title is
		// refreshed because the selection may already hold entries.
		mAdapter.clear();
		VersionHelper.addAll(mAdapter, data);
		stopLoading();
		updateTitle();
	}
	
	private void done() {
		// Only ids are returned, under the extra contactids: the group Contact's id for a whole
		// group, otherwise each chosen member's id.
		ArrayList<Integer> lst=new ArrayList<Integer>();
		for(Contact c:getSelected()){
			lst.add(c.getId());
		}
		getAapiActivity().hideSoftKeyboard();
		// The activity's own launching intent is reused as the result data.
		Intent intent=getAapiActivity().getIntent();
		intent.putIntegerArrayListExtra("contactids", lst);
		getAapiActivity().setResult(Activity.RESULT_OK, intent);
		getAapiActivity().finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnDone:
			done();
			break;
		}
		
	}

	@Override
	public void onException(Throwable t) {
		Log.e(getActivity().getPackageName(), "Error Loading Contacts", t);
		Toast.makeText(getActivity(), "Error Loading Contacts",
				Toast.LENGTH_LONG).show();
	}

	void startLoading() {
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
		boolean empty = lstView.getCount() == 0;
		if (empty) {
			getView().findViewById(R.id.lstContainer).setVisibility(View.GONE);
			getView().findViewById(R.id.internalMsg).setVisibility(
					View.VISIBLE);
		} else {
			getView().findViewById(R.id.lstContainer).setVisibility(
					View.VISIBLE);
			getView().findViewById(R.id.internalMsg).setVisibility(View.GONE);
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(1, 1, 1, "Edit");
	}

	

	@Override
	protected int getResourceId() {
		return R.layout.contact;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {		
		// Entries are compared by id, because the set can hold member Contacts added through the
		// dialog, not just the row objects.
		Contact item=(Contact)parent.getItemAtPosition(position);
		CheckedTextView txtView=(CheckedTextView)view;
		boolean found=false;
		int objectId=item.getId();
		// clicking an already selected entry deselects it
		Iterator<Contact> iter=getSelected().iterator();
		while(iter.hasNext()){
			Contact c=iter.next();
			if(c.getId()!=null && c.getId().equals(objectId)){
				iter.remove();
				found=true;
				break;
			}
		}
		if(found){
			txtView.setChecked(false);
			updateTitle();
		}else{
			// Not selected: no tick is set here. The dialog's Done action adds entries, and
			// notifyDataSetChanged redraws the tick.
			onGroupSelect(item);
		}
		
		
	}

	private class ContactLoadTask extends AbstractTask<Void, List<Contact>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startLoading();
		}

		private ContactLoadTask(AbstractFragment frg,
				AbstractTask.Result<List<Contact>> resultHandler) {
			super(frg.getAapiActivity(), false, false, resultHandler);
		}

		@Override
		protected List<Contact> executeTask(DbInvoker dbService,
				Void... params) {
			// The list holds group Contacts, not individual people.
			return dbService.getContactGroups();
		}

		@Override
		protected void onPostExecute(List<Contact> result) {
			super.onPostExecute(result);
			stopLoading();
		}
	}

	

	/**
	 * Row text is the name or number plus the group text. Each tick comes from scanning the shared
	 * selection for the same id, so ticks follow the set across reloads and view reuse.
	 */
	private class ContactGroupTextAdapter extends IndexAdapter<Contact> {
		int resourceId;
		LayoutInflater inflater;

		public ContactGroupTextAdapter(AbstractActivity context,
				int textViewResourceId, List<Contact> objects) {
			super(context, textViewResourceId, objects);
			this.resourceId = textViewResourceId;
			inflater = context.getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(resourceId, null);
			}
			Contact item = getItem(position);
			CheckedTextView txt1 = (CheckedTextView) view;
			String txt = CommonUtils.append("\n", new String[]{item.getContactOrNumber(),
					item.getGroupText()});
			txt1.setText(txt);
			int objectID=item.getId();
			boolean found=false;
			for(Contact c:getSelected()){
				if(c.getId().intValue()==objectID){
					found=true;
					break;
				}
			}
			txt1.setChecked(found);
			return view;
		}

	}
}
