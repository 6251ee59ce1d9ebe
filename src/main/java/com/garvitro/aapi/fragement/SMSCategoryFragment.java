/*
 * Shows the SMS template groups from the database and returns the tapped one to the calling
 * activity. FavTmplTask fetches the groups through the database service. onComplete fills the list
 * or sets an empty message. A tap finishes the activity with the group name, prefixed by "@", as
 * the SMS extra.
 */
package com.garvitro.aapi.fragement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvitro.aapi.R;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.model.TmplGroup;

import java.util.ArrayList;
import java.util.List;

public class SMSCategoryFragment extends AbstractFragment implements AdapterView.OnItemClickListener,
		AbstractTask.Result<List<TmplGroup>> {

	private ArrayAdapter<TmplGroup> mAdapter;

	@Override
	protected int getResourceId() {
		return R.layout.single_selector_list;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// Starts empty; onComplete fills it once the task returns.
		mAdapter = new ArrayAdapter<TmplGroup>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<TmplGroup>());
		ListView lstQuoteGroup = (ListView) getView().findViewById(R.id.listView);
		lstQuoteGroup.setAdapter(mAdapter);
		lstQuoteGroup.setOnItemClickListener(this);
		loadFav();
	}

	private void done(String sms) {
		Intent intent = getAapiActivity().getIntent();
		intent.putExtra(Keys.SMS, sms);
		getAapiActivity().setResult(Activity.RESULT_OK, intent);
		getAapiActivity().finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TmplGroup ob = (TmplGroup) parent.getItemAtPosition(position);
		String group = ob.getGroup();
		// Returns a group reference rather than message text: a group named "Birthday" is sent
		// back as "@Birthday".
		done("@" + group);
	}

	@Override
	public void onComplete(List<TmplGroup> lst) {
		// With no groups, only the title changes and the adapter keeps its current contents.
		if (lst.size() == 0) {
			((TextView) getView().findViewById(R.id.txtTitle)).setText("No Message Found!");
		} else {
			((TextView) getView().findViewById(R.id.txtTitle)).setText("Messages Found");
			mAdapter.clear();
			// Routed through VersionHelper rather than called on the adapter directly.
			VersionHelper.addAll(mAdapter,lst);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onException(Throwable t) {
		Log.e(getActivity().getPackageName(), "Error Loading Messages", t);
		Toast.makeText(getActivity(), "Error Loading Messages", Toast.LENGTH_LONG).show();
	}

	private void loadFav() {
		new FavTmplTask(this, this).execute();
	}

	private static class FavTmplTask extends AbstractTask<Void, List<TmplGroup>> {

		private FavTmplTask(AbstractFragment frg, AbstractTask.Result<List<TmplGroup>> resultHandler) {
			super(frg.getAapiActivity(), true, false, resultHandler);
		}

		@Override
		protected List<TmplGroup> executeTask(DbInvoker dbService, Void... params) {
			return dbService.getSMSTmplGroups();
		}
	}
}
