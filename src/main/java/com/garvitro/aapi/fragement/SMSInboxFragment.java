/*
 * Reads text messages from the SMS provider, groups them by day, and returns the body the user
 * taps to the calling activity. SmsTmplTask queries the provider, buckets the rows by formatted
 * date, and sorts the groups. onComplete hands them to SMSAdapter, an expandable list with one
 * group per day. Typing in the search box filters groups by their date text. Tapping a message
 * returns its body under the SMS key; a load failure shows a toast and finishes the activity.
 */
package com.garvitro.aapi.fragement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvitro.aapi.R;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMSInboxFragment extends AbstractFragment implements ExpandableListView.OnChildClickListener,
		AbstractTask.Result<List<SMSInboxFragment.SMSGroup>> {

	private SMSAdapter mAdapter;

	@Override
	protected int getResourceId() {
		return R.layout.sms_import;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter =
				new SMSAdapter(getAapiActivity(), R.layout.group_item,
						android.R.layout.simple_expandable_list_item_1, new ArrayList<SMSGroup>());
		ExpandableListView lstView =
				(ExpandableListView) getView().findViewById(R.id.listView);
		lstView.setAdapter(mAdapter);
		lstView.setOnChildClickListener(this);
		loadSms();
		EditText txtSearch = (EditText) getView().findViewById(R.id.txtSearch);
		txtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every keystroke; accept matches the constraint against each group's date
				// string, not the message bodies.
				mAdapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onComplete(List<SMSGroup> lst) {
		if (lst.size() == 0) {
			((TextView) getView().findViewById(R.id.txtTitle)).setText("No Message Found!");
		} else {
			((TextView) getView().findViewById(R.id.txtTitle)).setText("Messages Found");
			mAdapter.setData(lst);
		}
	}

	@Override
	public void onException(Throwable t) {
		Toast.makeText(getActivity(),
				getActivity().getResources()
						.getString(R.string.error_while_reading_messages), Toast.LENGTH_LONG)
				.show();
		// A load failure closes the whole screen, not just the list.
		getActivity().finish();
	}

	private void loadSms() {
		new SmsTmplTask(this, this).execute();
	}

	protected static class SmsTmplTask extends AbstractTask<Void, List<SMSGroup>> {

		private SmsTmplTask(AbstractFragment frg, AbstractTask.Result<List<SMSGroup>> resultHandler) {
			super(frg.getAapiActivity(), true, false, resultHandler);
		}

		@Override
		protected List<SMSGroup> executeTask(DbInvoker dbService, Void... params) {
			Map<String, SMSGroup> groupMap = new HashMap<String, SMSGroup>();
			Uri mSmsinboxQueryUri = Uri.parse("content://sms");
			Cursor cursor =
					getContext().getContentResolver().query(mSmsinboxQueryUri, null, null,
							null, null);

			// Group messages by formatted date
			Calendar cal = Calendar.getInstance();
			// With no SMS provider the cursor is null, and the inbox is empty.
			while (cursor != null && cursor.moveToNext()) {
				String body = cursor.getString(cursor.getColumnIndex("body"));
				long date = cursor.getLong(cursor.getColumnIndex("date"));
				cal.setTimeInMillis(date);
				// Messages whose timestamps format to the same key share one group.
				String key = CommonUtils.format(cal.getTime());
				SMSGroup g = groupMap.get(key);
				if (g == null) {
					g = new SMSGroup();
					// The group's date is the timestamp of the first message seen for that key.
					g.date = cal.getTime();
					groupMap.put(key, g);
				}
				g.add(new SMS(body, date));
			}
			if (cursor != null)
				cursor.close();
			List<SMSGroup> lst = new ArrayList<SMSGroup>(groupMap.values());
			// Groups sort by compareTo, which passes the other group's date first and so reverses
			// CommonUtils.compare's order.
			Collections.sort(lst);
			return lst;
		}
	}

	public static class SMSGroup implements ExpandableFilterAdapter.GroupItem<SMS>, Comparable<SMSInboxFragment.SMSGroup> {

		Date date;
		List<SMS> lst = new ArrayList<SMS>();
		/**
		 * Set once getMessages has sorted the list; after that, messages are not sorted again.
		 */
		private boolean sorted = false;

		public String toString() {
			return CommonUtils.formatDateForDisplay(date);
		}

		public Date getDate() {
			return date;
		}

		public SMS getMessage(int position) {
			return lst.get(position);
		}

		public List<SMS> getMessages() {
			if (!sorted) {
				Collections.sort(lst);
				sorted = true;
			}
			return lst;
		}

		/**
		 * Duplicates are judged by body text alone, since SMS.equals ignores time: "OK" received
		 * at 09:00 and again at 17:00 on the same day is kept once.
		 */
		public void add(SMS sms) {
			if (!lst.contains(sms)) {
				lst.add(sms);
			}
		}

		@Override
		public boolean isLoaded() {
			// Children are filled while grouping, so nothing is loaded on expand.
			return true;
		}

		@Override
		public List<SMS> getChilds() {
			// Returns the list in insertion order; only getMessages sorts it.
			return lst;
		}

		@Override
		public void loadChilds(List<SMS> collection) {
			lst = collection;
		}

		@Override
		public int getChildCount() {
			return lst.size();
		}

		@Override
		public int compareTo(SMSGroup another) {
			return CommonUtils.compare(another.getDate(), date);
		}

	}

	/**
	 * One message: its body text and its provider timestamp in milliseconds.
	 */
	public static class SMS implements Comparable<SMS> {

		String msg;

		long time;

		public SMS(String msg, long time) {
			this.msg = msg;
			this.time = time;
		}

		// Newest first
		@Override
		public int compareTo(SMS another) {
			return ((Long) another.time).compareTo(time);
		}

		public String toString() {
			return msg;
		}

		@Override
		public boolean equals(Object o) {
			// Equality and hashCode both use only the body, so two messages with the same text are
			// equal whatever their times.
			return toString().equals(o.toString());
		}

		@Override
		public int hashCode() {
			return toString().hashCode();
		}
	}

	private class SMSAdapter extends ExpandableFilterAdapter<SMS, SMSGroup> {

		public SMSAdapter(Context context, int groupLayout, int childLayout, List<SMSGroup> objects) {
			super(context, groupLayout, childLayout, objects);
		}

		@Override
		protected void bindChildView(View view, int groupPosition, int childPosition,
				boolean isLastChild, ViewGroup parent) {
			SMS ob = (SMS) getChild(groupPosition, childPosition);
			((TextView) view).setText(ob.toString());
		}

		@Override
		protected void bindGroupView(View view, int groupPosition, ViewGroup parent) {
			// The group header shows a friendly date built from the group's Date, while filtering
			// uses toString.
			SMSGroup t = (SMSGroup) getGroup(groupPosition);
			((TextView) view.findViewById(R.id.txtTitle)).setText(CommonUtils
					.toUserFriendlyDate(parent.getContext(), t.getDate(), null, true));
		}

		@Override
		protected List<SMS> loadChilds(SMSGroup groupItem) {
			return groupItem.getChilds();
		}

		@Override
		protected boolean accept(SMSGroup ob, String constraint) {
			// Case-insensitive substring test on the group's display date, lowercased with
			// App.locale.
			return ob.toString().toLowerCase(App.locale)
					.contains(constraint.toLowerCase(App.locale));
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		Intent intent = getAapiActivity().getIntent();
		intent.putExtra(Keys.SMS, ((SMS) mAdapter.getChild(groupPosition, childPosition)).toString());
		getAapiActivity().setResult(Activity.RESULT_OK, intent);
		getAapiActivity().finish();
		return true;
	}
}
