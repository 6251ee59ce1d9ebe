/*
 * Shows a checkable, A–Z indexed list of contacts read from the app database, and keeps the user's
 * picks in the host ContactActivity's shared selection set, not in the fragment. A load optionally
 * runs ContactSyncTask first and then ContactLoadTask, whose Cursor arrives in onComplete and
 * replaces the adapter's cursor. onStop and onDetach close that cursor, and onStart reloads when
 * it is missing or closed. Row clicks toggle contacts in the shared set and refresh the "N
 * Selected" banner. Done returns the selected ids to the calling activity, and the options menu
 * adds contacts, syncs, or assigns the picks to a group through a chain of dialogs.
 */
package com.garvitro.aapi.fragement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.ContactActivity;
import com.garvitro.aapi.activity.ContactSyncTask;
import com.garvitro.aapi.activity.DbProvider;
import com.garvitro.aapi.activity.GroupActivity;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.SQLs;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.db.mapper.DbMapper;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import widget.listview.IndexSearchListView;
import widget.listview.SearchIndexAdapter;
import widget.listview.SideSelector;

public class ContactFragment extends AbstractFragment implements AbstractFragment.MsgListner,
        AbstractTask.Result<Cursor>, IndexSearchListView.OnIndexListListner, AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Built lazily on the first index tap, over cursor column 1, which holds the display name.
     */
    AlphabetIndexer indexer;

    ListView lstView;
    String contactName;
    private SearchAdapter mAdapter;
    /**
     * Both ContactLoadTask and ContactAdapter.runQuery read the base SQL from this value and
     * append their own ordering, so the list is always sorted by display_name.
     */
    SearchAdapter.SqlParam sqlParam = new SearchAdapter.SqlParam(SQLs.sel_contact, "  ", "display_name");

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires arguments to have been set; the value is only forwarded to ContactEditFragment
        // when opening the editor.
        contactName = getArguments().getString("contact");

        // Starts with no cursor, and onComplete supplies one. bindView writes the row text itself,
        // so the "_id" to text1 mapping is not what the user sees.
        this.mAdapter = new ContactAdapter(getAapiActivity(), android.R.layout.simple_list_item_multiple_choice,
                null,
                new String[]{"_id"
                }, new int[]{android.R.id.text1}, sqlParam);
        IndexSearchListView indexLstView = (IndexSearchListView) getView().findViewById(
                R.id.searchList);
        lstView = indexLstView.getListView();
        lstView.setAdapter(this.mAdapter);
        indexLstView.setOnIndexListListner(this);
        lstView.setOnItemClickListener(this);
        setHasOptionsMenu(true);
        registerForContextMenu(lstView);
        getView().findViewById(R.id.btnDone).setOnClickListener(this);

        // Runs here so the banner reflects any selection already held by the activity before the
        // list loads.
        updateTitle();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDone:
                done();
                break;
        }
    }

    /**
     * If no group exists yet, the chooser is skipped and the user goes straight to creating one.
     * Labels are filled in list order, so the dialog's `which` index maps straight back into
     * `groups`.
     */
    private void assignGroup(final List<Contact> lstContacts) {
        final List<GroupFragment.ContactGroup> groups = getDbService().getAllContactGroup(false);
        if (groups.size() == 0) {
            onNewGroup(lstContacts);
            return;
        }

        String[] labels = new String[groups.size()];
        int i = 0;
        for (GroupFragment.ContactGroup group : groups) {
            labels[i++] = group.getGroupName();
        }

        AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle("Contact Group")//
                .setItems(labels, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GroupFragment.ContactGroup g = groups.get(which);

                        onAssignGroup(g, lstContacts);
                        dialog.dismiss();
                    }
                }).setNegativeButton("Cancel", null).setPositiveButton("Add New", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNewGroup(lstContacts);
                    }
                }).create();
        dlg.show();
    }

    /**
     * Every contact starts ticked, and the same `checked` array is shared by the tick listener and
     * the Done action. For example, with three contacts and the second unticked, only the first
     * and third ids are assigned.
     */
    private void onAssignGroup(final GroupFragment.ContactGroup g, final List<Contact> contacts) {
        final boolean[] checked = new boolean[contacts.size()];
        String[] labels = new String[contacts.size()];
        int i = 0;
        for (Contact c : contacts) {
            checked[i] = true;
            labels[i++] = c.getContactOrNumber();
        }

        final DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button is handled; closing the dialog any other way saves
                // nothing.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        List<Integer> contactIds = new ArrayList<>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                contactIds.add(contacts.get(i).getId());
                            }
                        }

                        getDbService().assignContactGroup(g.getGroupId(), contactIds);
                        break;
                }
            }
        };

        AlertDialog dlg = new AlertDialog.Builder(getActivity()).//
                setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                }).setPositiveButton("Done", action).setTitle("Add contacts to " + g.getGroupName())//
                .create();
        dlg.show();
    }

    /**
     * The same `g` instance goes to GroupDialog and, through the refresh callback, to
     * onAssignGroup. Whatever the dialog stores on it, including the group id, is what the
     * assignment then uses.
     */
    private void onNewGroup(final List<Contact> lstContacts) {
        final GroupFragment.ContactGroup g = new GroupFragment.ContactGroup();
        GroupDialog dlg = GroupDialog.createInstance(g, new OnDataChange() {
            @Override
            public void refresh() {
                onAssignGroup(g, lstContacts);
            }
        });
        dlg.show(getFragmentManager(), "eventDialog");
    }

    private void load(boolean withSync) {

    }

    /**
     * The progress view appears before either branch. With sync, the contact query starts only
     * from the sync task's refresh callback, after the sync finishes.
     */
    private void load(final SearchAdapter.SqlParam sqlParam, boolean withSync) {
        startLoading();
        if (withSync) {
            ContactSyncTask task = new ContactSyncTask(getAapiActivity().getMyApp(), new OnDataChange() {

                @Override
                public void refresh() {
                    loadContacts(sqlParam);
                }
            });
            task.execute();
        } else {
            loadContacts(sqlParam);
        }
    }

    private void loadContacts(final SearchAdapter.SqlParam sqlParam) {
        // Stops a query from starting once the fragment has left its activity, because the task is
        // built from the activity and its result handler touches getView().
        if (isDetached() || !isAdded()) {
            return;
        }
        new ContactLoadTask(this, this).execute(sqlParam);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request or result code, triggers a synced reload. This covers
        // a return from the system insert screen (request 1) and from the in-app editor.
        load(sqlParam, true);
        updateTitle();
    }

    /**
     * Needs the fragment's view to exist; the banner is hidden whenever the shared selection is
     * empty.
     */
    private void updateTitle() {
        int size = getSelected().size();
        if (size > 0) {
            getView().findViewById(R.id.lySelected).setVisibility(View.VISIBLE);
            TextView txtView = (TextView) getView().findViewById(R.id.txtTitle);
            txtView.setText(size + " Selected");
        } else {
            getView().findViewById(R.id.lySelected).setVisibility(View.GONE);
        }
    }

    @Override
    public void onFilterStart() {
        // The action bar is hidden while the search filter is in use and shown again in
        // onFilterEnd.
        getSherlockActivity().getSupportActionBar().hide();
    }

    @Override
    public void onFilterEnd() {
        getSherlockActivity().getSupportActionBar().show();
    }

    @Override
    public void onIndexSelect(int index) {
        // Does nothing until a loaded, open cursor exists. The indexer is created once, but
        // setCursor runs on every tap because each load swaps in a new cursor. The rows are
        // ordered by display_name, so getPositionForSection can find the first row at or after the
        // tapped letter.
        if (mAdapter != null && mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
            if (indexer == null) {
                StringBuilder sb = new StringBuilder();
                for (String s : SideSelector.ALPHABETS) {
                    sb.append(s);
                }
                indexer = new AlphabetIndexer(mAdapter.getCursor(), 1, sb.toString());
            }
            indexer.setCursor(mAdapter.getCursor());
            int position = indexer.getPositionForSection(index);
            lstView.setSelection(position);
        }
    }

    @Override
    public String[] getSections() {
        return SideSelector.ALPHABETS;
    }

    @Override
    public void onComplete(Cursor result) {
        // The old cursor is closed and detached before the new one is attached. stopLoading runs
        // afterwards so that lstView.getCount() already counts the new rows.
        if (mAdapter.getCursor() != null) {
            mAdapter.getCursor().close();
            mAdapter.changeCursor(null);
        }
        mAdapter.changeCursor(result);
        stopLoading();
    }

    @Override
    public void onDetach() {
        // Releases the last cursor when the fragment leaves its activity.
        if (mAdapter.getCursor() != null) {
            mAdapter.getCursor().close();
        }
        super.onDetach();
    }

    @Override
    public void onException(Throwable t) {
        // The log tag is the app's package name.
        Log.e(getActivity().getPackageName(), "Error Loading Contacts", t);
        Toast.makeText(getActivity(), "Error Loading Contacts", Toast.LENGTH_LONG).show();
    }

    /**
     * After stopLoading, exactly one of the progress, list and empty-message views is visible.
     * startLoading shows only the progress view.
     */
    void startLoading() {
        getView().findViewById(R.id.progressContainer).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.lstContainer).setVisibility(View.GONE);
        getView().findViewById(R.id.internalMsg).setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop closes the cursor, so coming back to the screen reloads the list from the
        // database without syncing.
        if (mAdapter.getCursor() == null || mAdapter.getCursor().isClosed()) {
            load(sqlParam, false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAdapter.getCursor() != null) {
            mAdapter.getCursor().close();
        }
    }

    void stopLoading() {
        getView().findViewById(R.id.progressContainer).setVisibility(View.GONE);
        boolean isEmpty = lstView.getCount() == 0;
        if (isEmpty) {
            getView().findViewById(R.id.lstContainer).setVisibility(View.GONE);
            getView().findViewById(R.id.internalMsg).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.lstContainer).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.internalMsg).setVisibility(View.GONE);
        }
    }

    /**
     * A null id means a new contact. The system insert screen is tried first with request code 1,
     * and if launching it throws, control falls through to the in-app editor. A non-null id always
     * opens the in-app editor.
     */
    private void onAddEditContact(Integer id) {
        if (id == null) {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            try {
                startActivityForResult(intent, 1);
                return;
            } catch (Exception e) {
                // No Phone App
            }
        }

        ((IndexSearchListView) getView().findViewById(R.id.searchList)).reset();
        Bundle b = new Bundle();
        // -1 tells the editor to create a new contact rather than edit an existing one.
        b.putInt("contactid", id == null ? -1 : id.intValue());
        b.putString("contact", contactName);
        getAapiActivity().openFragmentForResult(getId(), ContactEditFragment.class, b, "contactfrg", this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Group 1, item id 1, order 1; onContextItemSelected matches the item id 1 used here.
        menu.add(1, 1, 1, "Edit");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case 1:
                AdapterView.AdapterContextMenuInfo context = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // The row's cursor is read at column 0, which holds the contact id passed to the
                // editor.
                Cursor rs = (Cursor) this.mAdapter.getItem(context.position);
                if (rs != null && !rs.isClosed()) {
                    onAddEditContact(rs.getInt(0));
                    handled = true;
                }
                break;
        }
        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_list_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // True by default; only ids not listed here fall back to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_new:
                onAddEditContact(null);
                break;
            case R.id.action_sync:
                sync();
                break;
            case R.id.action_group:
                // Rows flagged as groups are left out, so only plain contacts can be added to a
                // group. If only groups are selected, the user gets a toast instead.
                Set<Contact> selected = getSelected();
                List<Contact> contacts = new ArrayList<Contact>();
                for (Contact c : selected) {
                    if (!c.isGroup()) {
                        contacts.add(c);
                    }
                }
                if (contacts.isEmpty()) {
                    Toast.makeText(getActivity(), "Please Select a contact first !", Toast.LENGTH_LONG).show();
                } else {
                    assignGroup(contacts);
                }
                break;
            case R.id.action_group_manage:
                Intent intent = new Intent(getActivity(), GroupActivity.class);
                startActivity(intent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void sync() {
        ((IndexSearchListView) getView().findViewById(R.id.searchList)).reset();
        // The search view is reset first so the synced reload shows the unfiltered list.
        load(sqlParam, true);
    }

    /**
     * Ids are copied from the shared set in its iteration order. They are written as "contactids"
     * onto the intent that started the activity, which is then returned with RESULT_OK before the
     * activity finishes.
     */
    private void done() {
        ArrayList<Integer> lst = new ArrayList<Integer>();
        for (Contact c : getSelected()) {
            lst.add(c.getId());
        }

        getAapiActivity().hideSoftKeyboard();

        Intent intent = getAapiActivity().getIntent();
        intent.putIntegerArrayListExtra("contactids", lst);
        getAapiActivity().setResult(Activity.RESULT_OK, intent);
        getAapiActivity().finish();
    }

    /**
     * The selection lives on ContactActivity, so it outlives cursor reloads and is shared with
     * ContactAdapter.bindView. The cast fails if the fragment is hosted by any other activity.
     */
    private Set<Contact> getSelected() {
        return ((ContactActivity) getActivity()).getSelected();
    }


    @Override
    protected int getResourceId() {
        return R.layout.contact;
    }

    @Override
    public void onMsg(MsgType type, Bundle msg) {
        // A CONTACTS message clears contactName, so the editor later receives null, and reloads
        // without syncing. Every other message type goes to the superclass.
        switch (type) {
            case CONTACTS:
                contactName = null;
                load(sqlParam, false);
                break;
            default:
                super.onMsg(type, msg);
                break;
        }
    }

    /**
     * Runs the base query on a DbInvoker and hands the Cursor to the result handler, which here is
     * the fragment's onComplete and onException.
     */
    private class ContactLoadTask extends AbstractTask<SearchAdapter.SqlParam, Cursor> {

        private ContactLoadTask(AbstractFragment frg, AbstractTask.Result<Cursor> resultHandler) {
            super(frg.getAapiActivity(), false, false, resultHandler);
        }

        @Override
        protected Cursor executeTask(DbInvoker dbService, SearchAdapter.SqlParam... params) {
            // Only the first parameter is used. The added ordering keeps the rows sorted, as
            // AlphabetIndexer needs.
            String sqlStr = params[0].getSql();
            sqlStr = sqlStr + " Order by display_name";

            return dbService.executeSelect(sqlStr, new String[]{});
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast matches the simple_list_item_multiple_choice row layout set on the adapter.
        CheckedTextView txtView = (CheckedTextView) view;
        Cursor rs = (Cursor) parent.getItemAtPosition(position);
        boolean found = false;
        // The cursor columns are: 0 id, 1 name, 2 number, 3 phone id, 4 Facebook id, and 5 group
        // flag. bindView relies on the same layout.
        int objectId = rs.getInt(0);
        Set<Contact> selected = getSelected();

        // Clicking works as a toggle. For example, clicking id 7 once adds a new Contact 7 and
        // ticks the row; clicking it again finds that entry, removes it and unticks the row. Only
        // the first match is removed.
        for (Iterator<Contact> iter = selected.iterator(); iter.hasNext(); ) {
            Contact c = iter.next();
            if (c.getId() != null && c.getId().equals(objectId)) {
                iter.remove();
                found = true;
                break;
            }
        }

        if (found) {
            txtView.setChecked(false);
        } else {
            txtView.setChecked(true);
            Contact c = new Contact();
            c.setId(rs.getInt(0));
            c.setContact(rs.getString(1));
            c.setContactNo(rs.getString(2));
            c.setPhoneId(rs.getInt(3));
            c.setFbId(rs.getString(4));
            c.setGroup(DbMapper.getBoolean(rs, 5));

            getSelected().add(c);
        }
        updateTitle();
    }

    /**
     * Adds text filtering and row binding to SearchIndexAdapter, with tick state read from the
     * shared selection set.
     */
    class ContactAdapter extends SearchIndexAdapter {

        public ContactAdapter(DbProvider context, int layout, Cursor rs, String[] from, int[] to,
                SearchAdapter.SqlParam sqlParam) {
            super(context, layout, rs, from, to, sqlParam);
        }

        @Override
        public Cursor runQuery(CharSequence constraint) {
            String sqlStr = getParam().getSql();
            String params[] = new String[]{};
            // A null or empty constraint returns the full list. Otherwise the text is upper-cased
            // and matched as a substring of the upper-cased name or of the number; "ab" becomes
            // "%AB%" for both parameters.
            if (constraint != null && constraint.toString().length() > 0) {
                constraint = constraint.toString().toUpperCase(App.locale);
                sqlStr = sqlStr + " Where (upper(display_name) like ? OR contact_no like ?) ";
                params = new String[]{"%" + constraint.toString().toUpperCase(App.getAppLocale()) + "%",
                        "%" + constraint + "%"};
            }
            sqlStr = sqlStr + " Order by display_name";
            return executeQuery(sqlStr, params);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            CheckedTextView txt1 = (CheckedTextView) view;
            String txt;
            // Group rows show the name followed by " *". Other rows pass name and number to
            // CommonUtils.append with a newline separator.
            if (DbMapper.getBoolean(cursor, 5)) {
                txt = cursor.getString(1) + " *";
            } else {
                txt = CommonUtils.append("\n", new String[]{cursor.getString(1), cursor.getString(2)});
            }
            txt1.setText(txt);

            // Tick state is worked out again on every bind because list rows are recycled, and a
            // reused view would otherwise keep its old check mark.
            int objectID = cursor.getInt(0);
            for (Contact c : getSelected()) {
                if (c.getId() == objectID) {
                    txt1.setChecked(true);
                    return;
                }
            }
            txt1.setChecked(false);
        }
    }

}
