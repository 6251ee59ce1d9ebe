/*
 * Lists upcoming events from the Facebook Graph API FQL endpoint, either the user's own or their
 * friends', and lets the user turn one into a schedule or view the friends linked to it.
 * onActivityCreated wires up the list and either starts FriendsEventTask or replays cached data.
 * The task runs the query, parseJsonResponse turns the rows into FbEvent objects, and onComplete
 * fills the adapter and sets the title. The fragment is retained, so the data field survives
 * recreation, and subclasses fix the myEvents choice through the constructor.
 */
package com.garvitro.aapi.fragement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.AbstractActivity;
import com.garvitro.aapi.activity.FBFriendsActivity;
import com.garvitro.aapi.activity.SchActivity;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.exception.FunctionalException;
import com.garvitro.aapi.model.FbEvent;
import com.garvitro.aapi.model.TriggerType;
import com.garvitro.aapi.util.general.CommonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widget.listview.IndexAdapter;
import widget.listview.IndexSearchListView;

public abstract class FbEventsFragment extends AbstractFragment implements AdapterView.OnItemClickListener,
		AbstractTask.Result<List<FbEvent>>, IndexSearchListView.OnIndexListListner {
	/**
	 * Pattern for start_time values that include a time of day; parseJsonResponse tries it before
	 * any fallback.
	 */
	public final static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss+SSSS";
	private FBEventAdapter mAdapter;
	private ListView lstView;
	private List<FbEvent> data = null;
	/**
	 * Chooses between the user's own events and friends' events, and is fixed for each instance by
	 * the subclass.
	 */
	private final boolean myEvents;

	protected FbEventsFragment(boolean myEvents) {
		this.myEvents = myEvents;

	}

	public Session getSession() {
		return Session.getActiveSession();
	}

	@Override
	protected int getResourceId() {
		return R.layout.fb_friend_list;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A new adapter is made each time the view is created while data persists, so the list is
		// refilled from data instead of being fetched again.
		mAdapter = new FBEventAdapter(getActivity(), R.layout.fb_event_item, new ArrayList<FbEvent>());
		IndexSearchListView indexLstView = (IndexSearchListView) getView().findViewById(R.id.lstContainer);
		lstView = indexLstView.getListView();
		lstView.setAdapter(mAdapter);
		// This list has no side index: fast scrolling is off, getSections returns null and
		// onIndexSelect does nothing.
		indexLstView.disableFastScrolling();
		indexLstView.setOnIndexListListner(this);
		indexLstView.getListView().setOnItemClickListener(this);
		setHasOptionsMenu(true);
		// data is null only before the first successful load, so a view recreated after rotation
		// reuses the retained list instead of querying again.
		if (data == null) {
			load();
		} else {
			onComplete(data);
		}
	}

	@Override
	public void onFilterStart() {
		// The action bar is hidden while a search filter is active, and onFilterEnd shows it
		// again.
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
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps the data field across configuration changes, which onActivityCreated
		// relies on.
		setRetainInstance(true);
	}

	public void load() {
		new FriendsEventTask(getAapiActivity(), myEvents, this).execute(Session.getActiveSession());
	}

	/**
	 * Returns null after logging a warning when the string does not match. It builds a new
	 * SimpleDateFormat on every call, so no formatter state is shared between callers.
	 */
	public static Date parseDate(final String str) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS");

		Date date = null;

		try {
			date = sdf.parse(str);
		} catch (ParseException e) {
			Log.w("com.garvitro.aapi", "Unable to parse date string \"" + str + "\"");
		}

		return date;
	}

	/**
	 * Converts the response's "data" array, in order, into FbEvent objects and drops rows whose
	 * start date cannot be parsed. Any JSON error, such as a missing key, aborts the whole list
	 * with a FunctionalException.
	 */
	private List<FbEvent> parseJsonResponse(GraphObject graphObject) throws FunctionalException {
		List<FbEvent> lst = new ArrayList<FbEvent>();
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
		JSONArray remoteList;

		try {
			remoteList = graphObject.getInnerJSONObject().getJSONArray("data");
			for (int i = 0; i < remoteList.length(); i++) {
				JSONObject ob = remoteList.getJSONObject(i);
				FbEvent b = new FbEvent();
				String name = ob.getString("name");
				String host = ob.getString("host");
				// The name becomes "name - host", for example "Party - Club".
				if (host != null) {
					b.setName(name + " - " + host);
				} else {
					b.setName(name);
				}
				String date = ob.getString("start_time");
				try {
					b.setEventDate(format.parse(date));
				} catch (Exception ex) {
					// fall back to a date-only value for all-day events
					date = StringUtils.left(date, 10);
					if (date != null && date.length() == 10) {
						b.setEventDate(CommonUtils.toDate(date, "yyyy-MM-dd"));
					} else {
						Log.w("com.garvitro.aapi", "Unable to parse date", ex);
					}
				}
				// Rows without a parsed date are skipped, so description and eid are read only for
				// the rows that are kept.
				if (b.getEventDate() != null) {
					b.setDescription(ob.getString("description"));
					b.setEid(ob.getString("eid"));
					lst.add(b);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			throw new FunctionalException("Problem Converting Data");
		}
		return lst;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FbEvent ob = (FbEvent) parent.getItemAtPosition(position);
		performSelectAction(ob);
	}

	@Override
	public void onComplete(List<FbEvent> objects) {
		// Kept so that a recreated view can redisplay the list without fetching it again.
		data = objects;
		mAdapter.clear();
		VersionHelper.addAll(mAdapter, objects);
		((TextView) getView().findViewById(R.id.txtTitle)).setVisibility(View.VISIBLE);
		// With rows, the list is shown and the title says which set it is. With none, the list is
		// hidden and the title reports that nothing was found.
		if (mAdapter.getCount() > 0) {
			getView().findViewById(R.id.lstContainer).setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.txtTitle)).setText((myEvents ? "My Events" : "Friends Events") + ". Tap to create Schedule");
		} else {
			((TextView) getView().findViewById(R.id.txtTitle)).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.lstContainer).setVisibility(View.GONE);
			((TextView) getView().findViewById(R.id.txtTitle)).setText("Sorry ! No Record found");
		}
	}

	@Override
	public void onException(Throwable t) {
		// Any failure, including a missing session or a response without a graph object, shows the
		// message and finishes the activity.
		DialogHelper.showError(getActivity(), "Error", t.getMessage());
		getActivity().finish();
	}

	class FriendsEventTask extends AbstractTask<Session, List<FbEvent>> {
		/**
		 * Copied at construction from the fragment's myEvents flag.
		 */
		private final boolean myEvents;

		protected FriendsEventTask(AbstractActivity context, boolean myEvents,
				AbstractTask.Result<List<FbEvent>> resultHandler) {
			super(context, resultHandler);
			this.myEvents = myEvents;
		}

		@Override
		protected List<FbEvent> executeTask(DbInvoker service, Session... params) throws FunctionalException {
			Session session = params[0];
			// A missing or closed session fails before any request is sent.
			if (session == null || !session.isOpened()) {
				throw new FunctionalException("User not loged in");
			}
			String fqlQuery;
			// Both queries return at most 100 events that start now or later, ordered by start
			// time. They differ only in whose membership they match, the user's own or any
			// friend's.
			if (myEvents) {
				fqlQuery = "SELECT eid," + "name, " + " start_time, description,host "
						+ " FROM event WHERE eid IN (SELECT eid FROM event_member WHERE uid = me() ) "
						+ "And start_time >= now() order by start_time LIMIT 100";

			} else {
				fqlQuery = "SELECT eid," + "name, " + " start_time, description,host "
						+ " FROM event WHERE eid IN (SELECT eid FROM event_member WHERE uid IN("
						+ "SELECT uid2 FROM friend WHERE uid1 = me()) ) " + "And start_time >= now() order by start_time LIMIT 100";
			}

			Bundle args = new Bundle();
			args.putString("q", fqlQuery);
			Request request = new Request(session, "/fql", args, HttpMethod.GET);
			// executeAndWait blocks until the response arrives, and a response without a graph
			// object becomes a FunctionalException.
			Response response = Request.executeAndWait(request);
			GraphObject graphObject = response.getGraphObject();
			if (graphObject == null) {
				throw new FunctionalException("Unable to complete request. Please try later");
			}
			return parseJsonResponse(graphObject);
		}
	}

	class FBEventAdapter extends IndexAdapter<FbEvent> {
		LayoutInflater mInflater;
		int resourceId;

		public FBEventAdapter(Context context, int textViewResourceId, List<FbEvent> objects) {
			super(context, textViewResourceId, objects);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.resourceId = textViewResourceId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused, and a new one is inflated only when none is offered.
			if (view == null) {
				view = mInflater.inflate(resourceId, parent, false);
			}
			FbEvent fb = getItem(position);
			TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
			TextView txtTitle1 = (TextView) view.findViewById(R.id.txtTitle1);
			TextView txtSummary = (TextView) view.findViewById(R.id.txtSummary);

			txtTitle.setText(fb.getName());
			txtTitle1.setText(CommonUtils.toUserFriendlyDate(parent.getContext(), fb.getEventDate(), null, false));
			txtSummary.setText(fb.getDescription());
			return view;
		}
	}

	private void performSelectAction(final FbEvent event) {
		String[] labels = { "Create Schedule", "View Friends" };
		// Item positions map to actions: 0 creates a schedule and 1 shows the friends for the
		// event.
		AlertDialog dlg = new AlertDialog.Builder(getActivity()).setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					onCreateSchedule(event);
					break;
				case 1:
					onShowFriends(event);
					break;

				default:
					break;
				}
			}
		}).create();
		dlg.show();
	}

	private void onCreateSchedule(FbEvent ob) {
		Intent intent = new Intent(getActivity(), SchActivity.class);
		// Opens SchActivity pre-filled for a one-time trigger at the event's start, with the event
		// name as the message text and the reminder set to 1.
		intent.putExtra("trgTypeId", TriggerType.ONCE.getId());
		// "date" gets the event's day and "time1" its time of day.
		intent.putExtra("date", CommonUtils.format(ob.getEventDate()));
		intent.putExtra("time1", CommonUtils.formatTime(ob.getEventDate()));
		intent.putExtra("eventName", "Events");
		intent.putExtra("sms", ob.getName());
		intent.putExtra("reminder", 1);
		// The result goes to the activity, not to this fragment.
		getActivity().startActivityForResult(intent, FBFriendsActivity.EVENT_ACTIVITY);
	}

	private void onShowFriends(FbEvent event) {
		Bundle args = new Bundle();
		args.putString("eid", event.getEid());
		args.putString("eventName", event.getName());
		// Passes the event's eid and name as arguments, along with this fragment's id.
		getAapiActivity().openFragmentForResult(getId(), FbViewFriendsEventsFragment.class, args, "FbViewFriendsEventsFragment",
				null);
	}
}
