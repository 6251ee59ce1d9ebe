/*
 * Shows which of the user's Facebook friends are members of one event, reusing FbFriendsFragment's
 * list, taps and picture loading but replacing the query, the adapter and the menus. The event id
 * and name come from the fragment arguments "eid" and "eventName". EventTask queries that event's
 * members who are also friends and parses only name, uid and picture, so rows carry no birthday.
 * Results go through the parent's onComplete, after which the title is hidden, and an empty result
 * shows a dialog that pops this fragment off the back stack.
 */
package com.garvitro.aapi.fragement;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.AbstractActivity;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.exception.FunctionalException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbViewFriendsEventsFragment extends FbFriendsFragment {
	String	eid;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// eid has to be read before super.onActivityCreated, because that call ends in load, which
		// checks and uses it.
		eid = getArguments().getString("eid");
		super.onActivityCreated(savedInstanceState);
		((TextView) getView().findViewById(R.id.txtTitle)).setText("Friends Participating in "
				+ getArguments().getString("eventName"));
		// Enables this fragment's own menu, handled by onOptionsItemSelected below.
		setHasOptionsMenu(true);
	}

	@Override
	public void load() {
		// The event id is placed into the FQL query, so only numeric ids are accepted
		if (TextUtils.isEmpty(eid) || !TextUtils.isDigitsOnly(eid)) {
			// Without a usable id there is nothing to query, so the fragment leaves the back stack
			// and no request is made.
			getActivity().getSupportFragmentManager().popBackStack();
		} else {
			new EventTask(getAapiActivity(), this, eid).execute(getSession());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fb_event_view_action, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_back:
			getSherlockActivity().getSupportFragmentManager().popBackStack();
			break;
		}
		// Returns true for every item, so selections are never passed to the parent fragment's
		// handler.
		return true;
	}

	@Override
	protected FBAdapter createAdapter() {
		// The event list uses FbEventAdapter, which adds nothing to FBAdapter.
		return new FbEventAdapter(getActivity(), R.layout.fb_list_row, new ArrayList<FbUser>());
	}

	class EventTask extends AbstractTask<Session, List<FbUser>> {
		String	eid;

		/**
		 * The task keeps the id passed here.
		 */
		protected EventTask(AbstractActivity context, AbstractTask.Result<List<FbUser>> resultHandler, String eid) {
			super(context, resultHandler);
			this.eid = eid;
		}

		@Override
		protected List<FbUser> executeTask(DbInvoker service, Session... params) throws FunctionalException {
			Session session = params[0];
			if (session == null || !session.isOpened()) {
				throw new FunctionalException("User not loged in");
			}
			// The nested selects keep only members of the event who are also friends of the
			// signed-in user.
			String fqlQuery = "select uid, name, pic_square from user Where uid IN (SELECT uid FROM event_member "
					+ "WHERE eid= " + eid + " And uid IN (SELECT uid2 FROM friend WHERE uid1 = me()))";
			Bundle args = new Bundle();
			args.putString("q", fqlQuery);
			Request request = new Request(session, "/fql", args, HttpMethod.GET);
			Response response = Request.executeAndWait(request);
			GraphObject graphObject = response.getGraphObject();
			if (graphObject == null) {
				throw new FunctionalException("Unable to complete request. Please try later");
			}
			return parseJsonResponse(graphObject);
		}

		/**
		 * This task's own parser, used by executeTask in place of the fragment's. It fills only
		 * name, uid and picture URL, so nextOccurance stays null and every pair compares equal in
		 * the parent's sort.
		 */
		protected List<FbUser> parseJsonResponse(GraphObject graphObject) throws FunctionalException {
			List<FbUser> lst = new ArrayList<FbUser>();
			try {
				JSONArray remoteList = graphObject.getInnerJSONObject().getJSONArray("data");
				for (int i = 0; i < remoteList.length(); i++) {
					JSONObject ob = remoteList.getJSONObject(i);
					FbUser b = new FbUser();
					b.setUserName(ob.getString("name"));
					b.setUid(ob.getString("uid"));
					b.setPictureUrl(ob.getString("pic_square"));
					lst.add(b);
				}
				return lst;
			} catch (JSONException e) {
				e.printStackTrace();
				throw new FunctionalException("Problem Converting Data");
			}
		}
	}

	public static class FbEventAdapter extends FBAdapter {
		public FbEventAdapter(Context context, int textViewResourceId, List<FbUser> objects) {
			super(context, textViewResourceId, objects);
		}
	}

	@Override
	public void onComplete(List<FbUser> objects) {
		super.onComplete(objects);
		((TextView) getView().findViewById(R.id.txtTitle)).setVisibility(View.GONE);
		// After the parent fills the list, its title is hidden; with no rows, a dialog reports it
		// and its button pops this fragment from the back stack.
		if (mAdapter.getCount() == 0) {
			DialogHelper.showError(getActivity(), null, "No Friends Found", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getAapiActivity().getSupportFragmentManager().popBackStack();
				}
			});
		}
	}
}
