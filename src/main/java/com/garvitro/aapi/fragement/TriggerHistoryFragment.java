/*
 * Shows past triggers grouped by date, newest first, in an expandable list. load() sets the window
 * to end at this time yesterday with no start and runs EventHistoryTask, which fetches the groups
 * and sorts them by date. The fragment is the task's result handler, and onComplete copies the
 * groups into the adapter, which serves each group's triggers from memory. startLoading and
 * stopLoading switch between the progress, list and empty views around the task. Tapping a trigger
 * opens its detail screen, and any return reloads.
 */
package com.garvitro.aapi.fragement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.AbstractActivity;
import com.garvitro.aapi.activity.TriggerActivity;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.model.Trigger;
import com.garvitro.aapi.model.TriggerHistoryGroup;
import com.garvitro.aapi.model.TriggerParam;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TriggerHistoryFragment extends AbstractFragment implements ExpandableListView.OnChildClickListener,
    AbstractTask.Result<List<TriggerHistoryGroup>> {

  public static TriggerHistoryFragment newInstance() {
    return new TriggerHistoryFragment();
  }

  /**
   * Created in onActivityCreated, before onStart runs the first load.
   */
  TriggerHistoryAdapter mAdapter;

  /**
   * Reused by every load; load() overwrites both bounds.
   */
  private final TriggerParam param = new TriggerParam();

  @Override
  protected int getResourceId() {
    return R.layout.history;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The adapter starts with no groups until setData is called.
    mAdapter = new TriggerHistoryAdapter(getAapiActivity(), R.layout.group_item, R.layout.trigger_child_item);
    final ExpandableListView lst = (ExpandableListView) getView().findViewById(R.id.listView);
    lst.setAdapter(mAdapter);
    lst.setOnChildClickListener(TriggerHistoryFragment.this);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Reloads on every start so the history is current.
    load();
  }

  void startLoading() {

    // Views change only while the fragment is added and not being removed or detached.
    if (!(isRemoving() || isDetached() || !isAdded())) {
      getView().findViewById(R.id.progressContainer).setVisibility(View.VISIBLE);
      getView().findViewById(R.id.listContainer).setVisibility(View.GONE);
      getView().findViewById(R.id.internalMsg).setVisibility(View.GONE);
    }
  }

  void stopLoading() {
    if (!(isRemoving() || isDetached() || !isAdded())) {
      getView().findViewById(R.id.progressContainer).setVisibility(View.GONE);

      // ExpandableListView extends ListView, so this cast works on the expandable list.
      final ListView lstView = ((ListView) getView().findViewById(R.id.listView));

      // Emptiness comes from the list's current count, so the groups must already be set when this
      // runs.
      final boolean empty = lstView.getCount() == 0;
      if (empty) {
        getView().findViewById(R.id.listContainer).setVisibility(View.GONE);
        getView().findViewById(R.id.internalMsg).setVisibility(View.VISIBLE);
      } else {
        getView().findViewById(R.id.listContainer).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.internalMsg).setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Reloads after the detail screen returns, whatever the codes.
    load();
  }

  @SuppressLint({"InlinedApi", "NewApi"})
  public void load() {

    final Calendar c = Calendar.getInstance();
    // The window ends one day back at the current time of day, e.g. at 14:00 it ends at 14:00 the
    // previous day, and a null min leaves no start bound.
    c.add(Calendar.DAY_OF_YEAR, -1);
    param.setMaxDate(c.getTime());
    param.setMinDate(null);

    // False makes the task's comparator put the newest date first.
    final boolean sortAsc = false;
    // From Honeycomb on, the thread pool avoids waiting behind other AsyncTasks in the default
    // serial queue.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      new EventHistoryTask(this, this, sortAsc).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    } else {
      new EventHistoryTask(this, this, sortAsc).execute(param);
    }
  }

  private void onChildClick(final Trigger trigger) {
    final Intent intent = new Intent(getActivity(), TriggerActivity.class);
    intent.putExtra("triggerId", trigger.getId());
    startActivityForResult(intent, 1);
  }

  @Override
  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
      long id) {
    final Trigger t = (Trigger) mAdapter.getChild(groupPosition, childPosition);
    // Returning true below marks the click as handled.
    onChildClick(t);
    return true;
  }

  @Override
  public void onComplete(List<TriggerHistoryGroup> t) {
    if (!(isRemoving() || isDetached() || !isAdded())) {
      // A result that arrives after the fragment has gone is dropped.
      mAdapter.setData(t);
    }
  }

  @Override
  public void onException(Throwable t) {
    if (!(isRemoving() || isDetached() || !isAdded())) {
      // While attached, a failure is rethrown unchecked; once detached it is dropped.
      throw new RuntimeException(t);
    }
  }

  private class EventHistoryTask extends AbstractTask<TriggerParam, List<TriggerHistoryGroup>> {

    /**
     * Picks the sort direction; load() always passes false.
     */
    private final boolean sortAsc;

    private EventHistoryTask(final AbstractFragment frg,
                             final AbstractTask.Result<List<TriggerHistoryGroup>> resultHandler, boolean sortAsc) {
      super(frg.getAapiActivity(), false, false, resultHandler);
      this.sortAsc = sortAsc;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      startLoading();
    }

    @Override
    protected List<TriggerHistoryGroup> executeTask(final DbInvoker dbService, final TriggerParam... params) {
      // The whole param goes to the query, unlike the upcoming screen, which passes only its
      // dates.
      final List<TriggerHistoryGroup> lst = dbService.searchTriggerHistory(params[0]);
      Comparator<TriggerHistoryGroup> comparator = new Comparator<TriggerHistoryGroup>() {
        @Override
        public int compare(TriggerHistoryGroup lhs, TriggerHistoryGroup rhs) {
          // Descending swaps the operands: with groups dated day 5 and day 7, rhs.compareTo(lhs)
          // is positive for lhs day 5, so day 7 comes first.
          return sortAsc ? lhs.getDate().compareTo(rhs.getDate()) : rhs.getDate().compareTo(lhs.getDate());
        }
      };
      Collections.sort(lst, comparator);
      return lst;
    }

    @Override
    protected void onPostExecute(List<TriggerHistoryGroup> result) {
      super.onPostExecute(result);
      // Runs after the superclass's step, so the empty check sees whatever the adapter holds then.
      stopLoading();
    }

  }

  /**
   * Holds its own copy of the groups; children are read from each group's trigger list, with no
   * further queries.
   */
  public class TriggerHistoryAdapter extends BaseExpandableListAdapter {
    private final LayoutInflater inflater;
    private final AbstractActivity context;
    private final int groupLayout;
    private final int childLayout;
    /**
     * Replaced wholesale by setData; stays empty until the first load completes.
     */
    private final List<TriggerHistoryGroup> data = new ArrayList<TriggerHistoryGroup>();

    public TriggerHistoryAdapter(AbstractActivity context, int groupLayout, int childLayout) {
      this.context = context;
      this.childLayout = childLayout;
      this.groupLayout = groupLayout;
      // The inflater comes from the activity passed in, the same context the fragment gives on
      // creation.
      this.inflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

    }

    public Object getChild(int groupPosition, int childPosition) {
      final TriggerHistoryGroup t = data.get(groupPosition);
      // Indexes into the group's trigger list, so childPosition must be below that list's size.
      return t.getTriggers().get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
      // Ids are plain positions, which is why hasStableIds returns false.
      return childPosition;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
      View view = convertView;
      // Inflates only when there is no view to reuse; a reused view has all its fields set again
      // below.
      if (view == null) {
        view = inflater.inflate(childLayout, null);
      }

      final Trigger ob = (Trigger) getChild(groupPosition, childPosition);

      final TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
      final TextView txtTitle1 = (TextView) view.findViewById(R.id.txtTitle1);
      final TextView txtSummary = (TextView) view.findViewById(R.id.txtSummary);

      txtTitle.setText(ob.getContact().getContactOrNumber());
      txtTitle1.setTextColor(ob.getStatus().getColor());

      // The second line shows the event name, where the upcoming screen shows a date.
      txtTitle1.setText((ob.getEventName()));

      txtSummary.setText(ob.getSms());

      return view;
    }

    public int getChildrenCount(int groupPosition) {
      // The count comes from getCount rather than the list size, and getChild indexes getTriggers,
      // so the two are expected to agree.
      return data.get(groupPosition).getCount();
    }

    public Object getGroup(int groupPosition) {
      return data.get(groupPosition);
    }

    public int getGroupCount() {
      return data.size();
    }

    public long getGroupId(int groupPosition) {
      return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        view = inflater.inflate(groupLayout, null);
      }

      final TriggerHistoryGroup t = (TriggerHistoryGroup) getGroup(groupPosition);

      final TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
      final TextView txtSubTitle = (TextView) view.findViewById(R.id.txtSubTitle);

      // Title is the group's date with its trigger count, e.g. "(4)" after the date for four
      // triggers.
      txtTitle.setText(CommonUtils.toUserFriendlyDate(parent.getContext(), t.getDate(), null, true) + " ("
          + t.getCount() + ")");
      // The subtitle is cleared so a reused group view keeps no old text.
      txtSubTitle.setText("");

      return view;
    }

    public boolean hasStableIds() {
      return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
    }

    public void setData(List<TriggerHistoryGroup> lst) {
      data.clear();
      // The caller's list is copied into the adapter's own list, then the list view is told to
      // redraw.
      data.addAll(lst);
      notifyDataSetChanged();
    }

  }

}
