/*
 * Shows saved schedules as an expandable list grouped by contact display name, loading group rows
 * on a background task each time the fragment starts and reloading after the editor returns or an
 * import ends. Schedule rows for a group are fetched by display name through the adapter's
 * loadChilds hook. The same screen exports all schedules to a CSV file in a chosen directory, and
 * imports SMS templates or schedules from a chosen file on a worker thread behind a progress
 * dialog. Tapping a schedule row or the add button opens the schedule editor with the row's id, or
 * -1 for a new schedule.
 */
package com.garvitro.aapi.fragement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvitro.aapi.R;
import com.garvitro.aapi.action.ImportAction;
import com.garvitro.aapi.activity.AbstractActivity;
import com.garvitro.aapi.activity.SMSTrigger;
import com.garvitro.aapi.activity.SchActivity;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.SQLs;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.db.mapper.DbMapper;
import com.garvitro.aapi.exception.FunctionalException;
import com.garvitro.aapi.model.Months;
import com.garvitro.aapi.model.SchSearch;
import com.garvitro.aapi.model.TriggerType;
import com.garvitro.aapi.model.Weeks;
import com.garvitro.aapi.util.general.CommonUtils;
import com.garvitro.aapi.util.general.file.CSVWriter;
import com.garvitro.aapi.util.general.file.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import widget.listview.IndexSearchExpListView;
import widget.listview.IndexSearchListView;
import widget.listview.IndexableExpListView;

/**
 * Acts as its own load-result handler, child click listener, add-button listener and filter
 * listener, so every callback lands here and shares listView, searchView and mAdapter.
 */
public class SchFragment extends AbstractFragment implements AbstractTask.Result<List<SchFragment.SchGroup>>,
        ExpandableListView.OnChildClickListener, View.OnClickListener, IndexSearchListView.OnIndexListListner {
    /**
     * Taken from searchView in onActivityCreated, which runs before onStart, so it is set by the
     * time the first load runs.
     */
    private IndexableExpListView listView;
    IndexSearchExpListView searchView;
    /**
     * Starts empty and is refilled through setData in onComplete after each load.
     */
    SchAdapter mAdapter;

    @Override
    protected int getResourceId() {
        return R.layout.sch_main;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The container view is the search wrapper; the list itself comes from it rather than from
        // its own id.
        searchView = (IndexSearchExpListView) getView().findViewById(
                R.id.lstContainer);
        listView = searchView.getListView();
        mAdapter = new SchAdapter(getAapiActivity(), R.layout.sch_group_item,
                R.layout.child_item, new ArrayList<SchGroup>());
        listView.setAdapter(mAdapter);
        searchView.disableFastScrolling();
        searchView.setOnIndexListListner(this);
        listView.setOnChildClickListener(this);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        getView().findViewById(R.id.btnAdd).setOnClickListener(this);
    }

    /**
     * Reloads on every start, so schedules changed on other screens show when the user comes back.
     */
    public void onStart() {
        super.onStart();
        load();
    }

    /**
     * Called from SchLoadTask.onPreExecute; the guard skips all view work once the fragment is
     * leaving or detached, since its views may be gone.
     */
    void startLoading() {
        if (isRemoving() || isDetached() || !isAdded())
            return;
        searchView.forceCancel();
        getView().findViewById(R.id.progressContainer).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.lstContainer).setVisibility(View.GONE);
        if (mAdapter != null)
            mAdapter.clear();
        getView().findViewById(R.id.internalMsg).setVisibility(View.GONE);
    }

    void stopLoading() {
        if (isRemoving() || isDetached() || !isAdded())
            return;
        getView().findViewById(R.id.progressContainer).setVisibility(View.GONE);
        // Counts visible rows; an empty list shows the internalMsg view in place of the list
        // container.
        boolean isEmpty = listView.getCount() == 0;
        if (isEmpty) {
            getView().findViewById(R.id.lstContainer).setVisibility(View.GONE);
            getView().findViewById(R.id.internalMsg).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.lstContainer).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.internalMsg).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sch_action, menu);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAdd:
                onSchAddEdit(null);
                break;
            default:
                break;
        }
    }

    /**
     * Items other than action_add are left to the superclass, and the return value is always the
     * superclass's, whichever item was picked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                onSchAddEdit(null);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the editor for the tapped schedule; returning true marks the click as handled.
     */
    @Override
    public boolean onChildClick(ExpandableListView lstView, View view,
                                int groupPosition, int childPosition, long id) {
        SchSearch sch = (SchSearch) mAdapter.getChild(groupPosition, childPosition);
        onSchAddEdit(sch.getId());
        return true;
    }

    /**
     * A null id means a new schedule and is sent as -1. Request code 1 has no branch of its own in
     * onActivityResult, so an OK result from the editor reaches the last else and reloads.
     */
    private void onSchAddEdit(Integer schId) {
        Intent intent = new Intent(getActivity(), SchActivity.class);
        intent.putExtra("schid", schId == null ? -1 : schId);
        startActivityForResult(intent, 1);
    }

    /**
     * Any non-OK result just reloads. OK results with code 2 or 3 import the picked file as SMS
     * templates or schedules, code 4 exports into the picked directory, and any other code
     * reloads.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        File file;
        if (resultCode != Activity.RESULT_OK) {
            load();
            return;
        }
        if (requestCode == 2) {
            importFile(ImportType.SMS, data.getData());
        } else if (requestCode == 3) {
            importFile(ImportType.EVENTS, data.getData());
        } else if (requestCode == 4) {
            String filePath = null;
            try {
                // Turns the returned content Uri into a filesystem path; any failure shows a toast
                // and abandons the export.
                filePath = FileHelper.getPath(getActivity(), data.getData());
            } catch (Throwable e) {
                Toast.makeText(getActivity(), "Fail to Read Directory " + e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            file = new File(filePath);
            if (!file.exists())
                Toast.makeText(getActivity(), "File not exists", Toast.LENGTH_LONG).show();
            else
                exportSchedules(file);
        } else {
            load();
        }
    }

    /**
     * Checks the directory, then writes aapi_schedule.csv inside it on a background task,
     * reporting the outcome with a toast.
     */
    private void exportSchedules(File location) {
        if (location == null || (!location.exists())) {
            Toast.makeText(this.getActivity(), "Invalid Directory", Toast.LENGTH_LONG).show();
            return;
        }
        final File outFile = new File(location, "aapi_schedule.csv");
        // Opening and at once closing a stream creates or truncates the file, so an unwritable
        // location is reported before the background task starts.
        try {
            FileOutputStream out = new FileOutputStream(outFile);
            out.close();
        } catch (Exception e) {
            Toast.makeText(this.getActivity(), "Unable to create output file", Toast.LENGTH_LONG).show();
            return;
        }

        // ExportTask opens the same file again and overwrites it; both callbacks only show a
        // toast.
        new ExportTask(getAapiActivity(), new AbstractTask.Result<Boolean>() {
            @Override
            public void onComplete(Boolean t) {
                Toast.makeText(SchFragment.this.getActivity(), "Export Suceed!", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onException(Throwable t) {
                Toast.makeText(SchFragment.this.getActivity(), "Fail to export!", Toast.LENGTH_LONG).show();
            }
        }).execute(outFile);
    }

    /**
     * Background task that writes every row from SQLs.sel_sch_export to a file as CSV; only
     * params[0] is used.
     */
    public static class ExportTask extends AbstractTask<File, Boolean> {

        public ExportTask(AbstractActivity activity, AbstractTask.Result<Boolean> result) {
            super(activity, result);
        }

        @Override
        protected Boolean executeTask(DbInvoker service, File... params) throws FunctionalException {
            FileOutputStream out = null;
            String sql = SQLs.sel_sch_export;
            try {
                out = new FileOutputStream(params[0]);
                exportSch(service, sql, out);
            } catch (Exception e) {
                throw new FunctionalException("Export Fail", e);
            } finally {
                FileHelper.closeFile(out);
            }
            return true;
        }

        /**
         * Writes a fixed eight-column header, then one line per cursor row; the same array is
         * reused because fillSchStringArray overwrites all eight slots before each write.
         */
        private void exportSch(DbInvoker dbService, String sql, FileOutputStream out)
                throws Exception {
            Cursor rs = dbService.executeSelect(sql, new String[0]);
            CSVWriter writer = new CSVWriter(new PrintWriter(out));
            String[] strs = new String[8];
            strs[0] = "Name";
            strs[1] = "Number";
            strs[2] = "Event";
            strs[3] = "Date";
            strs[4] = "Repeats";
            strs[5] = "time1";
            strs[6] = "time2";
            strs[7] = "Message";
            writer.writeNext(strs);
            try {
                while (rs.moveToNext()) {
                    fillSchStringArray(rs, strs);
                    writer.writeNext(strs);
                }
            } finally {
                // The cursor is closed even if a row fails to format or write.
                rs.close();
            }
            // PrintWriter buffers its output, so the rows rely on this close reaching the file
            // before executeTask closes the stream.
            writer.close();
        }

        /**
         * Maps cursor columns 0 to 8 onto the eight CSV columns; the trigger type in column 4 and
         * trigger list in column 5, together with the date in column 3, become the single Repeats
         * text.
         */
        protected void fillSchStringArray(Cursor cursor, String[] array) {
            String contact = cursor.getString(0);
            String contactNo = cursor.getString(1);
            String event = cursor.getString(2);
            Date date = DbMapper.getDate(cursor, 3);
            TriggerType type = TriggerType.getById(cursor.getInt(4));
            String trigger = cursor.getString(5);
            String repeats = getRepeatText(type, trigger, date);
            // Times are written in 24-hour form, e.g. 9:05 in the evening becomes "21:05".
            String time1 = CommonUtils.formatTime(DbMapper.getTime(cursor, 6), "HH:mm");
            String time2 = CommonUtils.formatTime(DbMapper.getTime(cursor, 7), "HH:mm");
            String message = cursor.getString(8);

            array[0] = contact;
            array[1] = contactNo;
            array[2] = event;
            array[3] = CommonUtils.formatDateForDisplay(date);
            array[4] = repeats;
            array[5] = time1;
            array[6] = time2;
            array[7] = message;
        }

        /**
         * Builds the English Repeats text from the trigger type; ONCE gives an empty string,
         * leaving the one occurrence to the Date column.
         */
        private String getRepeatText(TriggerType type, String trigger, Date eventDate) {
            String s;
            switch (type) {
                case ONCE:
                    s = "";
                    break;
                case DAILY:
                    s = "Daily";
                    break;
                case WEEKLY:
                    // trigger is a comma-separated list of day ids; parts that map to no Weeks
                    // value are skipped, and a day listed twice is counted once.
                    String[] text = trigger.split(",");
                    List<Weeks> weeks = new ArrayList<Weeks>();
                    boolean weekDays = true;
                    boolean weekend = true;
                    for (String part : text) {
                        Weeks w = Weeks.getById(CommonUtils.toInt(part));
                        if (w == null)
                            continue;
                        if (weeks.contains(w)) // ignore duplicates
                            continue;
                        // weekDays stays true only while no added day is a weekend day, and once
                        // false it stays false; weekend works the same way for weekday days.
                        if (weekDays && !w.isWeekEnd()) // every weekdays
                            weekDays = true;
                        else
                            weekDays = false;
                        if (weekend && !w.isWeekDay()) // every weekends
                            weekend = true;
                        else
                            weekend = false;
                        weeks.add(w);
                    }
                    // Seven distinct days read as Daily, exactly two weekend-only days as Every
                    // Weekends, exactly five weekday-only days as Every Weekdays; anything else
                    // lists short names in trigger order, e.g. two weekday ids give "Every" plus
                    // their two short names.
                    if (weeks.size() == 7) // daily
                        s = "Daily";
                    else if (weekend && weeks.size() == 2)
                        s = "Every Weekends";
                    else if (weekDays && weeks.size() == 5)
                        s = "Every Weekdays";
                    else {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Every");
                        for (Weeks w : weeks)
                            sb.append(" ").append(w.getShort());
                        s = sb.toString();
                    }
                    break;
                case MONTHLY:
                    // trigger is a comma-separated list of month ids, while the day of month
                    // always comes from eventDate, which must be non-null for Calendar.setTime.
                    text = trigger.split(",");
                    List<Months> months = new ArrayList<Months>();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(eventDate);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    StringBuilder sb = new StringBuilder();
                    for (String part : text) {
                        Months m = Months.getById(CommonUtils.toInt(part));
                        if (m == null)
                            continue;
                        if (months.contains(m)) // ignore duplicates
                            continue;
                        if (sb.length() > 0)
                            sb.append(" ");
                        sb.append(m.getShort());
                        months.add(m);
                    }
                    // All twelve months give the day text plus " Of Every Month"; otherwise the
                    // short names follow, e.g. three months give the day text, " Of Every " and
                    // three space-separated names. If no part maps to a month, the text ends after
                    // "Of Every ".
                    if (months.size() == 12)
                        s = CommonUtils.formatDayOfMonth(day) + " Of Every Month";
                    else
                        s = CommonUtils.formatDayOfMonth(day) + " Of Every " + sb.toString();
                    break;
                case YRLY:
                    // Only month and day are shown, formatted with App.locale; a null date gives
                    // an empty string.
                    if (eventDate != null) {
                        cal = Calendar.getInstance();
                        cal.setTime(eventDate);
                        s = "Every Year -"
                                + new SimpleDateFormat("MMM dd", App.locale)
                                .format(eventDate);
                    } else
                        s = "";
                    break;
                default:
                    s = "";
            }
            return s;
        }
    }

    @Override
    public void onComplete(List<SchGroup> data) {
        for (int i = 0; i < listView.getCount(); i++)
            listView.collapseGroup(i);
        mAdapter.setData(data);
        searchView.removeFocus();
    }

    @Override
    public void onException(Throwable t) {
        throw new RuntimeException(t);
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    public void load() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new SchLoadTask(this, this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new SchLoadTask(this, this).execute();
        }
    }

    /**
     * Inner class so its hooks can call this fragment's startLoading and stopLoading around the
     * query.
     */
    private class SchLoadTask extends AbstractTask<Void, List<SchGroup>> {

        private SchLoadTask(AbstractFragment fragment,
                            AbstractTask.Result<List<SchGroup>> resultHandler) {
            super(fragment.getAapiActivity(), false, false, resultHandler);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoading();
        }

        @Override
        protected List<SchGroup> executeTask(DbInvoker dbService, Void... params) {
            return dbService.getAllSchedules();
        }

        @Override
        protected void onPostExecute(List<SchGroup> result) {
            super.onPostExecute(result);
            stopLoading();
        }
    }

    /**
     * One contact's group row: the name, event and event date shown in its header, plus the
     * schedules loaded for it. childCount is set apart from the childs list, so the header count
     * can show before childs load.
     */
    public static class SchGroup implements ExpandableFilterAdapter.GroupItem<SchSearch>,
            Comparable<SchGroup> {
        private String displayName;
        private String event;
        private Date eventDate;
        private boolean sorting = false;
        private boolean loaded = false;
        private int childCount = 0;
        /**
         * Final, so getChilds always returns the same list; loadChilds replaces its contents in
         * place.
         */
        private final List<SchSearch> childs = new ArrayList<SchSearch>();

        public Date getEventDate() {
            return eventDate;
        }

        public void setEventDate(Date eventDate) {
            this.eventDate = eventDate;
        }

        public String getEvent() {
            return event;
        }

        public void setEvent(String event) {
            this.event = event;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void loadChilds(List<SchSearch> schs) {
            childs.clear();
            childs.addAll(schs);
            loaded = true;
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        /**
         * Returns the display name, which the adapter's accept method matches against.
         */
        public String toString() {
            return displayName;
        }

        @Override
        public List<SchSearch> getChilds() {
            if (!sorting) {
                Collections.sort(childs);
                sorting = true;
            }
            return childs;
        }

        /**
         * Skips a schedule whose id is already in the group, so repeated adds keep one row per id;
         * existing children must have non-null ids for equals to be called.
         */
        public void addChild(SchSearch sch) {
            for (SchSearch s : childs) {
                if (s.getId().equals(sch.getId()))
                    return;
            }
            childs.add(sch);
        }

        @Override
        public int getChildCount() {
            return childCount;
        }

        @Override
        public int compareTo(SchGroup another) {
            return getEventDate().compareTo(another.getEventDate());
        }

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }

        public void setChildCount(int childCount) {
            this.childCount = childCount;
        }
    }

    /**
     * Inner class so loadChilds can reach the fragment's database service and bindChildView its
     * activity.
     */
    public class SchAdapter extends
            ExpandableFilterAdapter<SchSearch, SchGroup> {

        public SchAdapter(Context context, int groupLayout, int childLayout,
                          List<SchGroup> objects) {
            super(context, groupLayout, childLayout, objects);
        }

        @Override
        protected List<SchSearch> loadChilds(SchGroup groupItem) {
            return SchFragment.this.getDbService().findSchByContactName(groupItem.getDisplayName());
        }

        @Override
        protected void bindChildView(View view, int groupPosition,
                                     int childPosition, boolean isLastChild, ViewGroup parent) {
            SchSearch ob = (SchSearch) getChild(groupPosition, childPosition);
            TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            TextView txtTitle1 = (TextView) view.findViewById(R.id.txtTitle1);
            TextView txtSubTitle = (TextView) view.findViewById(R.id.txtSubTitle);
            TextView txtSummary = (TextView) view.findViewById(R.id.txtSummary);
            txtTitle.setText(ob.getEventName());
            txtSubTitle.setText(getRepatText(SchFragment.this.getActivity(), ob.getType(), ob.getEventDate(), ob.getTrigger()));
            // The next due date is computed once and cached on the SchSearch for later rebinds; if
            // nextOccurance returns null, the field stays null, is computed again on each bind,
            // and the row shows a blank.
            if (ob.getNextDue() == null) {
                Date nextDue = SMSTrigger.nextOccurance(ob.getType(), ob.getTrigger(), ob.getEventDate(), ob.getTime1(), ob.getTime2(), ob.getStopDate());
                ob.setNextDue(nextDue);
            }
            if (ob.getNextDue() == null) {
                txtTitle1.setText("");
            } else {
                txtTitle1.setText(CommonUtils.toUserFriendlyDate(parent.getContext(), ob.getNextDue(), null, true));
            }
            txtSummary.setText(ob.getTmpl());
        }

        @Override
        protected boolean accept(SchGroup ob, String constraint) {
            String valueText = ob.toString().toLowerCase(App.locale);
            return valueText.contains(constraint);
        }

        /**
         * Same rules as ExportTask.getRepeatText, except ONCE shows the friendly event date, the
         * daily, weekend and weekday labels come from string resources, and YRLY reads "Yearly -".
         */
        String getRepatText(Context context, TriggerType type, Date eventDate, String trigger) {
            String s;
            switch (type) {
                case ONCE:
                    s = CommonUtils.toUserFriendlyDate(context, eventDate, null, true);
                    break;
                case DAILY:
                    s = context.getResources().getString(R.string.daily);
                    break;
                case WEEKLY:
                    String[] text = trigger.split(",");
                    List<Weeks> weeks = new ArrayList<Weeks>();
                    boolean weekDays = true;
                    boolean weekend = true;
                    for (String part : text) {
                        Weeks w = Weeks.getById(CommonUtils.toInt(part));
                        if (w == null)
                            continue;
                        if (weeks.contains(w)) // ignore duplicates
                            continue;
                        if (weekDays && !w.isWeekEnd()) // every weekdays
                            weekDays = true;
                        else
                            weekDays = false;
                        if (weekend && !w.isWeekDay()) // every weekends
                            weekend = true;
                        else
                            weekend = false;
                        weeks.add(w);
                    }
                    // e.g. ids for all seven days give the daily resource string even though the
                    // type is WEEKLY.
                    if (weeks.size() == 7) // daily
                        s = context.getResources().getString(R.string.daily);
                    else if (weekend && weeks.size() == 2)
                        s = context.getResources().getString(R.string.every_weekend);
                    else if (weekDays && weeks.size() == 5)
                        s = context.getResources().getString(R.string.every_weekdays);
                    else {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Every");
                        for (Weeks w : weeks)
                            sb.append(" ").append(w.getShort());
                        s = sb.toString();
                    }
                    break;
                case MONTHLY:
                    text = trigger.split(",");
                    List<Months> months = new ArrayList<Months>();
                    Calendar cal = Calendar.getInstance();
                    // eventDate must be non-null for a MONTHLY schedule.
                    cal.setTime(eventDate);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    StringBuilder sb = new StringBuilder();
                    for (String part : text) {
                        Months m = Months.getById(CommonUtils.toInt(part));
                        if (m == null)
                            continue;
                        if (months.contains(m)) // ignore duplicates
                            continue;
                        if (sb.length() > 0)
                            sb.append(" ");
                        sb.append(m.getShort());
                        months.add(m);
                    }
                    if (months.size() == 12)
                        s = CommonUtils.formatDayOfMonth(day) + " Of Every Month";
                    else
                        s = CommonUtils.formatDayOfMonth(day) + " Of Every " + sb.toString();
                    break;
                case YRLY:
                    if (eventDate != null) {
                        cal = Calendar.getInstance();
                        cal.setTime(eventDate);
                        s = "Yearly -"
                                + new SimpleDateFormat("MMM dd", App.locale)
                                .format(eventDate);
                    } else
                        s = "";
                    break;
                default:
                    s = "";
            }
            return s;
        }

        @Override
        protected void bindGroupView(View view, int groupPosition,
                                     ViewGroup parent) {
            SchGroup ob = (SchGroup) getGroup(groupPosition);
            TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            TextView txtSubTitle = (TextView) view.findViewById(R.id.txtSubTitle);
            TextView txtSubTitle1 = (TextView) view.findViewById(R.id.txtSubTitle1);
            if (ob.getChildCount() > 1)
                txtTitle.setText(ob.getDisplayName() + " (" + ob.getChildCount() + ")");
            else
                txtTitle.setText(ob.getDisplayName());
            txtSubTitle.setText(CommonUtils.toUserFriendlyDate(parent.getContext(), ob.getEventDate(), null, true));
            txtSubTitle1.setText(ob.getEvent());

        }

    }

    @Override
    public String[] getSections() {
        return null;
    }

    @Override
    public void onIndexSelect(int index) {
    }

    /**
     * Hides the action bar for the length of a filter; onFilterEnd shows it again.
     */
    @Override
    public void onFilterStart() {
        getSherlockActivity().getSupportActionBar().hide();
    }

    @Override
    public void onFilterEnd() {
        getSherlockActivity().getSupportActionBar().show();
    }

    /**
     * Turns the picked Uri into a path and checks that the file exists before passing it to the
     * File overload; any failure ends in a toast.
     */
    private void importFile(ImportType type, Uri uri) {
        String filePath = null;
        try {
            filePath = FileHelper.getPath(getActivity(), uri);
        } catch (Throwable e) {
            Toast.makeText(getActivity(), "Fail to Read File " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            Toast.makeText(getActivity(), "File not exists", Toast.LENGTH_LONG).show();
            return;
        }
        importFile(type, file);
    }

    /**
     * Checks the format and gets the item count on the UI thread, then imports on a plain worker
     * thread while a horizontal ProgressDialog sized to that count is shown.
     */
    private void importFile(final ImportType type, final File file) {
        final ImportAction action = new ImportAction(getAapiActivity().getMyApp());
        int size = 0;
        try {
            // The size becomes the dialog's maximum; a format error stops here with an error
            // dialog before any thread starts.
            size = action.getSizeAndCheckFormat(type, file);
        } catch (FunctionalException ex) {
            DialogHelper.showError(getActivity(), "Invalid File", ex.getMessage());
            return;
        }
        final ProgressDialog progressBar = new ProgressDialog(getActivity());
        // Back cancels the dialog, which interrupts the worker; touches outside it are ignored.
        progressBar.setCancelable(true);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.setMessage("importing data....");
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        progressBar.setMax(size);
        final Handler progressBarHandler = new Handler();
        // Only SMS and EVENTS are handled; the worker hands the handler and dialog to the import
        // action.
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (type) {
                        case SMS:
                            action.importTemplates(file, progressBarHandler, progressBar);
                            break;
                        case EVENTS:
                            action.importSchedules(file, progressBarHandler, progressBar);
                            break;
                    }
                } catch (final FunctionalException ex) {
                    // The error dialog is posted to the UI thread because this code runs on the
                    // worker.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            DialogHelper.showError(getActivity(), "Import Fail", ex.getMessage());
                        }
                    });
                }
                // Waits one second before dismissing; an interrupt during the pause is ignored and
                // dismissal goes ahead.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                progressBar.dismiss();
            }
        });
        // Cancel only interrupts the worker; whether the import stops depends on ImportAction
        // heeding the interrupt.
        progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (t.isAlive())
                    t.interrupt();
            }
        });
        // Every dismissal, including one after a cancel, reloads the schedules so imported rows
        // show.
        progressBar.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                load();
            }
        });
        // The dialog is shown before the worker starts, so it is up before any progress arrives.
        progressBar.show();
        t.start();
    }

}
