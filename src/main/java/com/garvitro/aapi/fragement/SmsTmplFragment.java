/*
 * Shows saved SMS templates grouped in an expandable list and hands the one the user taps back to
 * the calling activity. FavTmplTask reads the groups from the database, and onComplete passes them
 * to the FavTmplAdapter. Tapping a child puts its template text in the "sms" extra, sets RESULT_OK
 * and finishes the activity. A long press on a template or a group opens a context menu; after the
 * user confirms, the row is deleted and the list reloads. Expanding a group collapses the others
 * and hides the action bar, which shows again once no group is expanded.
 */
package com.garvitro.aapi.fragement;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvitro.aapi.R;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.model.SmsTmpl;
import com.garvitro.aapi.model.TmplGroup;

import java.util.ArrayList;
import java.util.List;

public class SmsTmplFragment extends AbstractFragment implements ExpandableListView.OnChildClickListener,
		AbstractTask.Result<List<TmplGroup>>,ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {

	ExpandableListView lstView;
	
	private FavTmplAdapter mAdapter;

	@Override
	protected int getResourceId() {
		return R.layout.exp_listview;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// The adapter starts with an empty list; the real groups arrive later in onComplete.
		mAdapter = new FavTmplAdapter(getAapiActivity(), R.layout.group_item,
				android.R.layout.simple_list_item_1, new ArrayList<TmplGroup>());
		lstView= (ExpandableListView) getView().findViewById(R.id.listView);
		lstView.setOnGroupExpandListener( this);
		lstView.setOnGroupCollapseListener(this);
		lstView.setAdapter(mAdapter);
		lstView.setOnChildClickListener(this);
		// This runs after setAdapter, so the result of the task always has an adapter to fill.
		loadFav();
		registerForContextMenu(lstView);
	}

	@Override
	public boolean onBackPress() {
		// Returns false when at least one expanded group was collapsed, and true when nothing was
		// open.
		boolean flag=true;
		for(int i=0;i<lstView.getCount();i++)
		{
			if(lstView.isGroupExpanded(i))
			{
				lstView.collapseGroup(i);
				flag=false;
			}
		
		}
		return flag;
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// Collapsing every other position keeps at most one group open at a time.
		for(int i=0;i<lstView.getCount();i++)
		{
			if(i!=groupPosition){
				lstView.collapseGroup(i);
			}
		}
		getSherlockActivity().getSupportActionBar().hide();
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		// The action bar hidden in onGroupExpand is shown again only when the loop finds no
		// expanded group.
		boolean expand=false;
		for(int i=0;i<lstView.getCount();i++)
		{
			if(lstView.isGroupExpanded(i))
			{
				expand=true;
			}
		
		}
		if(!expand){
			getSherlockActivity().getSupportActionBar().show();
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		// The packed position encodes both the type and the indices, which tells a child row from
		// a group row.
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			// The positions are captured as finals at menu time and looked up in the adapter only
			// when the user confirms.
			final int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			final int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			DialogHelper.showConfirm(getActivity(), getActivity().getResources().getString(R.string.remove_template), getActivity().getResources().getString(R.string.remove_template), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						SmsTmpl ob=(SmsTmpl)mAdapter.getChild(groupPosition, childPos);
						// Deletes by the template's id, then reloadsso the list reflects the
						// change.
						getDbService().deleteTemplate(ob.getId());
						Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.template_removed), Toast.LENGTH_SHORT).show();
						loadFav();
						break;
					}
					
				}
			});
			return true;
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			final int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			DialogHelper.showConfirm(getActivity(), getActivity().getResources().getString(R.string.remove_group), getActivity().getResources().getString(R.string.all_templates_in_this_group_will_be_removed_are_you_sure), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						TmplGroup group=(TmplGroup) mAdapter.getGroup(groupPosition);
						// Deletes the group by its getGroup() value, which removes all of its
						// templates, then reloads the list.
						getDbService().deleteTemplateGroup(group.getGroup());
						Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.group_removed), Toast.LENGTH_SHORT).show();
						loadFav();
						break;
					}
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

		if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			// The item label is for display only; onContextItemSelected decides what to delete
			// from the packed position type, not from the chosen item.
			menu.add(getActivity().getResources().getString(R.string.delete_template));
		} else {
			menu.add(getActivity().getResources().getString(R.string.delete_group));
		}
	}

	private void done(String sms) {
		// The activity's own launching intent is reused as the result data carrying the "sms"
		// extra.
		Intent intent = getAapiActivity().getIntent();
		intent.putExtra("sms", sms);
		getAapiActivity().setResult(Activity.RESULT_OK, intent);
		getAapiActivity().finish();
	}

	@Override
	public void onComplete(List<TmplGroup> lst) {
		// An empty result also shows a message in txtTitle.
		if (lst.size() == 0) {
			getView().findViewById(R.id.txtTitle).setVisibility(View.VISIBLE);
			((TextView)getView().findViewById(R.id.txtTitle)).setText("No Message Found!");
		}
		// The list is always replaced, even when it is empty, so rows from an earlier load
		// disappear.
		mAdapter.setData(lst);
	}

	@Override
	public void onException(Throwable t) {
		// The package name is used as the log tag, and the user sees a long toast instead of the
		// list.
		Log.e(getActivity().getPackageName(), "Error Loading Messages", t);
		Toast.makeText(getActivity(), "Error Loading Messages", Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		SmsTmpl ob=(SmsTmpl)mAdapter.getChild(groupPosition, childPosition);
		done(ob.getTemplate());
		return true;
	}
	
	private void loadFav()
	{
		// Each call starts a new task, with this fragment as both owner and result handler, so
		// results come back to onComplete or onException.
		new FavTmplTask(this,this).execute();
	}

	private static class FavTmplTask extends AbstractTask<Void, List<TmplGroup>> {

		private FavTmplTask(AbstractFragment frg, AbstractTask.Result<List<TmplGroup>> resultHandler) {
			super(frg.getAapiActivity(), true, false, resultHandler);
		}

		@Override
		protected List<TmplGroup> executeTask(DbInvoker dbService, Void... params) {
			// Runs inside the task with the DbInvoker it is given and returns the template groups.
			return dbService.getSMSTmplGroups();
		}
	}

}
