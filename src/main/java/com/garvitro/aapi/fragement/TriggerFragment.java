/*
 * Shows upcoming triggers grouped by event name in an expandable list, filtered to all, the next
 * 15 days or the next 30 days. load() writes the date window into the shared param and runs
 * EventTask in the background, which fetches and sorts the groups. The fragment is that task's
 * result handler, and its onComplete hands the list to the adapter. startLoading and stopLoading
 * switch between the progress, list and empty views around the task. The adapter holds the same
 * param, so the children it loads per group use the current window. A group's context menu renames
 * its event label or deletes all its triggers, and each change, like any return from a started
 * activity, reloads.
 */
package com.garvitro.aapi.fragement;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.SchActivity;
import com.garvitro.aapi.activity.TriggerActivity;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.model.Event;
import com.garvitro.aapi.model.ExecutionStatus;
import com.garvitro.aapi.model.Sch;
import com.garvitro.aapi.model.Trigger;
import com.garvitro.aapi.model.TriggerParam;
import com.garvitro.aapi.model.TriggerSearch;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Serves as its own child-click listener, as the background task's result handler, and as the
 * click listener for the empty-state add button.
 */
public class TriggerFragment extends AbstractFragment implements ExpandableListView.OnChildClickListener,
        AbstractTask.Result<List<TriggerSearch>>, View.OnClickListener {

    public static TriggerFragment newInstance() {
        return new TriggerFragment();
    }

    /**
     * Created in onActivityCreated, which runs before onStart starts the first load, so onComplete
     * finds it set.
     */
    TriggerAdapter mAdapter;

    /**
     * One date window reused by every load; load() overwrites both bounds, and the adapter keeps
     * this same instance so its child queries see the latest window.
     */
    private final TriggerParam param = new TriggerParam();

    /**
     * Kept from onCreateOptionsMenu so the filter action's title can be changed later; null until
     * the menu is inflated.
     */
    private Menu mMenu;

    /**
     * Id of the current filter item; the default all filter makes load() clear the max date.
     */
    private int selected = R.id.action_All;

    @Override
    protected int getResourceId() {
        return R.layout.upcoming_main;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts with an empty list; groups arrive only through onComplete after a load.
        mAdapter = new TriggerAdapter(getActivity(), R.layout.group_item, R.layout.trigger_child_item,
                new ArrayList<TriggerSearch>(), param);
        final ExpandableListView lst = (ExpandableListView) getView().findViewById(R.id.listView);
        lst.setAdapter(mAdapter);
        lst.setOnChildClickListener(TriggerFragment.this);

        this.setHasOptionsMenu(true);
        // Registering the list makes a long-press on a row call onCreateContextMenu.
        this.registerForContextMenu(lst);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start so returning to the screen shows fresh data.
        load();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_action, menu);

        mMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only items in the filter group change the window; other items skip this block and reach
        // the add check and the superclass.
        if (item.getGroupId() == R.id.filter_group) {
            // The picked filter is the checked one.
            item.setChecked(true);
            selected = item.getItemId();

            // The filter action's title mirrors the chosen window; any other id in the group gets
            // the all title.
            if (selected == R.id.action_next_15_days) {
                mMenu.findItem(R.id.action_filter).setTitle(getActivity().getResources().getString(R.string.next_15_days));
            } else if (selected == R.id.action_next_30_days) {
                mMenu.findItem(R.id.action_filter).setTitle(getActivity().getResources().getString(R.string.next_30_days));
            } else {
                mMenu.findItem(R.id.action_filter).setTitle(getActivity().getResources().getString(R.string.all));
            }

            // Reloads with the new window; load() reads selected to set the max date.
            load();
        }

        if (R.id.action_add == item.getItemId()) {
            addSch();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast holds because only the expandable list is registered for context menus.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        // Only group rows get items; long-pressing a child row adds none.
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            // Ids 1 and 2 are the values matched by the switch in onContextItemSelected.
            menu.add(1, 1, 1, "Rename");
            menu.add(1, 2, 2, "Remove All");
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            // Get the group position
            int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            // The group object gives the event name used by both actions.
            final TriggerSearch ob = (TriggerSearch) mAdapter.getGroup(groupPosition);
            switch (item.getItemId()) {
                case 1:
                    // A new Sch carries the current label into the label dialogs, which may set a
                    // new name on it.
                    final Sch sch = new Sch();
                    sch.setEventName(ob.getEventName());
                    selectEventLabel(sch, ob.getEventName());
                    return true;
                case 2:
                    removeAllTriggers(ob);
                    return true;
            }
        }

        // A child row or an unknown id returns false so other handlers may still process the item.
        return false;
    }

    private void removeAllTriggers(final TriggerSearch group) {
        // Deletes by event name and reloads, but only when the positive button is pressed; other
        // buttons do nothing.
        DialogHelper.showConfirm(getActivity(), "Delete all Events",
                "Do you wants to remove all events tagged as " + group.getEventName(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                getDbService().deleteAllTriggers(group.getEventName());
                                load();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Renames the label in the database, then reloads so the groups show the new name.
     */
    private void changeEventLabel(String oldLabel, String newLabel) {
        getDbService().changeEventLabel(oldLabel, newLabel);
        load();
    }

    private void onNewLabel(final String oldLabel, final Sch sch) {
        // refresh reads sch.getEventName() when it is called, not when the dialog is created, so
        // the rename uses whatever name sch holds at that time.
        final EventDialog dlg = EventDialog.createInstance(sch, null, null, new OnDataChange() {
            @Override
            public void refresh() {
                changeEventLabel(oldLabel, sch.getEventName());
            }
        });
        dlg.show(getFragmentManager(), "eventDialog");

    }

    private void selectEventLabel(final Sch sch, final String eventLabel) {
        List<Event> events = getDbService().getEventList();
        // With no stored labels there is nothing to pick, so the new-label dialog opens at once.
        if (events.size() == 0) {
            onNewLabel(eventLabel, sch);
            return;
        }

        // The array follows the list order, so the dialog's which index maps straight to a label.
        final String[] labels = new String[events.size()];
        int i = 0;

        for (Event e : events) {
            labels[i++] = e.getName();
        }
        AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle("Event Label").setItems(labels,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking an existing label renames the old label to it.
                        sch.setEventName(labels[which]);
                        dialog.dismiss();
                        changeEventLabel(eventLabel, labels[which]);
                    }
                }).setNegativeButton("Cancel", null).setPositiveButton("Add New", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The Add New button opens the new-label dialog instead of picking from the list.
                onNewLabel(eventLabel, sch);
            }
        }).create();
        dlg.show();

    }

    private void addSch() {
        final Intent intent = new Intent(getActivity(), SchActivity.class);
        intent.putExtra("schid", -1);
        // The request code is not checked; onActivityResult reloads for any result.
        startActivityForResult(intent, 1);
    }


    void startLoading() {

        // Views are touched only while the fragment is added and not being removed or detached, so
        // a task that ends after the user left changes nothing.
        if (!(isRemoving() || isDetached() || !isAdded())) {
            getView().findViewById(R.id.progressContainer).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.listContainer).setVisibility(View.GONE);
            getView().findViewById(R.id.internalMsg).setVisibility(View.GONE);
        }
    }

    private void updateStatusMessage() {

        final TextView txtMsg = (TextView) getView().findViewById(R.id.lblMsg);
        // When the automatic SMS preference is off, a notice shows above a non-empty list.
        if (CommonUtils.getBooleanPreference(getActivity(), R.string.PREF_AUTO_SMS_STATUS)) {
            txtMsg.setVisibility(View.GONE);
        } else {
            txtMsg.setVisibility(View.VISIBLE);
            txtMsg.setText(getActivity().getResources().getString(R.string.aapi_off));
        }
    }

    void stopLoading() {
        if (!(isRemoving() || isDetached() || !isAdded())) {
            getView().findViewById(R.id.progressContainer).setVisibility(View.GONE);

            final AbsListView lstView = (AbsListView) getView().findViewById(R.id.listView);

            // Emptiness is read from the list's current count, so the new data must already be in
            // the adapter when this runs.
            final boolean empty = lstView.getCount() == 0;
            if (empty) {
                getView().findViewById(R.id.listContainer).setVisibility(View.GONE);
                getView().findViewById(R.id.internalMsg).setVisibility(View.VISIBLE);
                // The empty state's add button is wired each time this state is shown.
                getView().findViewById(R.id.btnAdd).setOnClickListener(this);
            } else {
                getView().findViewById(R.id.listContainer).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.internalMsg).setVisibility(View.GONE);
                updateStatusMessage();
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Only the empty-state add button is handled; other ids are ignored.
        switch (v.getId()) {
            case R.id.btnAdd:
                addSch();
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after any started activity returns, whatever the request or result code.
        load();
    }

    @SuppressLint("NewApi")
    public void load() {

        final Calendar c = Calendar.getInstance();
        // The window always starts at the current moment, so past triggers fall outside it.
        param.setMinDate(c.getTime());

        if (R.id.action_next_15_days == selected) {
            // Adding to DAY_OF_YEAR rolls across a year end: day 360 plus 15 becomes day 10 of the
            // next 365-day year, at the same time of day.
            c.add(Calendar.DAY_OF_YEAR, 15);
            param.setMaxDate(c.getTime());
        } else if (R.id.action_next_30_days == selected) {
            c.add(Calendar.DAY_OF_YEAR, 30);
            param.setMaxDate(c.getTime());
        } else {
            // For the all filter the max date is null, and load passes it unchanged to the query.
            param.setMaxDate(null);
        }

        // From Honeycomb on, the thread pool lets this task run alongside other AsyncTasks instead
        // of waiting in the default serial queue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new EventTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } else {
            new EventTask(this, this).execute(param);
        }

    }

    private void onChildClick(final Trigger trigger) {
        final Intent intent = new Intent(getActivity(), TriggerActivity.class);
        // The detail screen gets the trigger id; request code 1 brings control back to
        // onActivityResult, which reloads.
        intent.putExtra("triggerId", trigger.getId());
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        final Trigger t = (Trigger) mAdapter.getChild(groupPosition, childPosition);
        onChildClick(t);
        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public void onComplete(List<TriggerSearch> t) {
        if (!(isRemoving() || isDetached() || !isAdded())) {
            // A result that arrives after the fragment has gone is dropped.
            mAdapter.setData(t);
        }

    }

    @Override
    public void onException(Throwable t) {
        if (!(isRemoving() || isDetached() || !isAdded())) {
            // While attached, a task failure is rethrown unchecked; once detached it is dropped.
            throw new RuntimeException(t);
        }

    }

    /**
     * Loads the grouped upcoming triggers for a given window off the UI thread and frames the work
     * with the fragment's loading views.
     */
    private class EventTask extends AbstractTask<TriggerParam, List<TriggerSearch>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the background work, so the progress view
            // shows first.
            startLoading();
        }

        private EventTask(final AbstractFragment frg, final AbstractTask.Result<List<TriggerSearch>> resultHandler) {
            super(frg.getAapiActivity(), false, false, resultHandler);
        }

        @Override
        protected List<TriggerSearch> executeTask(final DbInvoker dbService, final TriggerParam... params) {
            // Only the first param is used; its min and max dates bound the grouped query.
            final List<TriggerSearch> lst = dbService.searchTriggerGroup(params[0].getMinDate(), params[0].getMaxDate());
            // Sorts by TriggerSearch's natural ordering.
            Collections.sort(lst);
            return lst;
        }

        @Override
        protected void onPostExecute(List<TriggerSearch> result) {
            super.onPostExecute(result);

            // Runs after the superclass's post-execute step, so the empty check sees the adapter's
            // state at that point.
            stopLoading();
        }

    }

    /**
     * Groups are TriggerSearch rows; each group's children are queried on demand through
     * loadChilds.
     */
    public class TriggerAdapter extends ExpandableFilterAdapter<Trigger, TriggerSearch> {
        private final TriggerParam param;

        public TriggerAdapter(Context context, int groupLayout, int childLayout, List<TriggerSearch> objects, TriggerParam param) {
            super(context, groupLayout, childLayout, objects);
            // Stored by reference, so changes load() makes to the fragment's param reach later
            // child queries.
            this.param = param;
        }

        @Override
        protected void bindGroupView(View view, int groupPosition, ViewGroup parent) {
            final TriggerSearch t = (TriggerSearch) this.getGroup(groupPosition);

            final TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            final TextView txtSubTitle = (TextView) view.findViewById(R.id.txtSubTitle);

            // Title is the event name with its trigger count, e.g. a group of 3 shows "Birthday
            // (3)".
            txtTitle.setText(t.getEventName() + " (" + t.getCount() + ")");
            txtSubTitle.setText(CommonUtils.toUserFriendlyDate(parent.getContext(), t.getLatest(), null, true));

        }

        @Override
        protected void bindChildView(View view, int groupPosition, int childPosition, boolean isLastChild, ViewGroup parent) {
            final Trigger ob = (Trigger) getChild(groupPosition, childPosition);

            final TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            final TextView txtTitle1 = (TextView) view.findViewById(R.id.txtTitle1);
            final TextView txtSummary = (TextView) view.findViewById(R.id.txtSummary);

            txtTitle.setText(ob.getContact().getContactOrNumber());

            // A D status shows the due date, S shows "sent" with the execution date, and F shows
            // the execution date with the error text; any other status leaves the text unchanged.
            if (ExecutionStatus.D.equals(ob.getStatus())) {
                txtTitle1.setText(CommonUtils.toUserFriendlyDate(parent.getContext(), ob.getDueOn(), ob.getDueTime(), true));
            } else if (ExecutionStatus.S.equals(ob.getStatus())) {
                txtTitle1.setText(parent.getContext().getResources().getString(R.string.sent) + " "
                        + CommonUtils.toUserFriendlyDate(parent.getContext(), ob.getExecutionDate(), ob.getExecutionTime(), true));
            } else if (ExecutionStatus.F.equals(ob.getStatus())) {
                txtTitle1.setText(CommonUtils.toUserFriendlyDate(parent.getContext(), ob.getExecutionDate(), ob.getExecutionTime(), true) + " "
                        + ob.getErrorMsg());
            }
            // The color is set from the status for every row, whichever branch ran.
            txtTitle1.setTextColor(ob.getStatus().getColor());

            txtSummary.setText(ob.getSms());
        }

        @Override
        protected List<Trigger> loadChilds(TriggerSearch groupItem) {
            // Children come from the database for this event name within the current window, not
            // from the group object.
            return getDbService().searchTriggers(param.getMinDate(), param.getMaxDate(), groupItem.getEventName());
        }
    }

}
