/*
 * Shows the contacts whose is_group flag is 0 in an indexed, searchable two-line list, with each
 * row's group names underneath, and lets the user add, edit, remove or assign groups to a contact.
 * load optionally runs a ContactSyncTask first, then loadContacts refreshes the group list and
 * starts ContactLoadTask, whose cursor and contact-to-group map come back through onComplete.
 * groupMap (group id to name) and contactGroups (contact id to group ids) are shared state that
 * the adapter's bindView reads through getGroupText. onComplete refills contactGroups before
 * swapping in the new cursor, so rows bind against the fresh map. Tapping a row opens a menu that
 * leads to the editor, the group-assignment dialog or a delete confirmation, and each of these
 * ends in a reload.
 */
package com.garvitro.aapi.fragement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.AbstractActivity;
import com.garvitro.aapi.activity.ContactSyncTask;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.SQLs;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import widget.listview.IndexSearchListView;
import widget.listview.SearchIndexAdapter;
import widget.listview.SideSelector;

public class ContactGroupFragment extends AbstractFragment implements AbstractTask.Result<Object[]>,
        IndexSearchListView.OnIndexListListner, AdapterView.OnItemClickListener, AbstractFragment.MsgListner {

    /**
     * Base query for non-group contacts; it already holds a Where clause, so runQuery extends it
     * with "And" conditions and ContactLoadTask appends only the ordering.
     */
    SearchAdapter.SqlParam sqlParam = new SearchAdapter.SqlParam(SQLs.sel_contact + " Where is_group=0 ", "  ",
            "display_name");
    private SearchAdapter mAdapter;
    /**
     * Group id to group name, filled by loadGroup and read by getGroupText to label rows.
     */
    private final Map<Integer, String> groupMap = new HashMap<Integer, String>();
    /**
     * Contact id to the ids of the groups it belongs to; onComplete clears and refills it on each
     * load.
     */
    private final Map<Integer, Set<Integer>> contactGroups = new HashMap<Integer, Set<Integer>>();
    /**
     * Group records from the last loadGroup call; null until the first load, and onAssignGroup
     * checks for that.
     */
    private List<Contact> groups;
    IndexSearchListView indexLstView;
    ListView lstView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The "_id" to text1 mapping is nominal, because bindView sets both lines itself; the
        // cursor stays null until onComplete delivers one.
        mAdapter = new ContactGroupTextAdapter(getAapiActivity(), android.R.layout.simple_list_item_2, null,
                new String[] { "_id" }, new int[] { android.R.id.text1 }, sqlParam);
        indexLstView = (IndexSearchListView) getView().findViewById(R.id.searchList);
        indexLstView.setCancleLabel("Done");
        lstView = indexLstView.getListView();
        lstView.setAdapter(mAdapter);
        indexLstView.setOnIndexListListner(this);
        lstView.setOnItemClickListener(this);
        setHasOptionsMenu(true);
        // The first load reads local data only, without a sync.
        load(false);
    }

    /**
     * Joins the names of the contact's groups with CommonUtils.appendWithCommaIfRequired; a
     * contact with no entry in contactGroups gets an empty string, which leaves the second row
     * line blank.
     */
    private String getGroupText(int contactId) {
        final StringBuilder sb = new StringBuilder();
        if (contactGroups != null) {
            final Set<Integer> grList = contactGroups.get(contactId);
            if (grList != null) {
                for (Integer g : grList) {
                    CommonUtils.appendWithCommaIfRequired(sb, groupMap.get(g));
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the shared contact-list menu, minus the two group actions.
        inflater.inflate(R.menu.contact_list_action, menu);
        menu.removeItem(R.id.action_group);
        menu.removeItem(R.id.action_group_manage);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the items handled here; any other id is answered by the superclass.
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_new:
                onAddEditContact(null);
                break;
            case R.id.action_sync:
                sync();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Clears the search/index widget's state before a reload that syncs first.
     */
    private void sync() {
        ((IndexSearchListView) getView().findViewById(R.id.searchList)).reset();
        load(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result from the system insert screen or the built-in editor, whatever the request
        // and result codes, triggers a reload with sync.
        load(true);
    }

    @Override
    public String[] getSections() {
        // onIndexSelect concatenates these into an AlphabetIndexer alphabet, which treats each
        // character as one section, so the index positions line up only when each entry is a
        // single character.
        return SideSelector.ALPHABETS;
    }

    /**
     * A null id means a new contact: the system raw-contact insert screen is tried first with
     * request code 1, and only if launching it throws does control fall through to the built-in
     * ContactEditFragment with contactid -1. A non-null id goes straight to the built-in editor
     * with that id.
     */
    private void onAddEditContact(final Integer id) {
        if (id == null) {
            final Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType("vnd.android.cursor.dir/raw_contact");
            try {
                startActivityForResult(intent, 1);
                return;
            } catch (Exception e) {
                // no system contact editor available, fall back to the built-in one
            }
        }
        ((IndexSearchListView) getView().findViewById(R.id.searchList)).reset();
        Bundle args = new Bundle();
        args.putInt("contactid", id == null ? -1 : id);
        getAapiActivity().openFragmentForResult(getId(), ContactEditFragment.class, args, "contactfrg", this);
    }

    /**
     * Lazily loads groups. With none defined, it jumps to the new-group dialog. Otherwise it shows
     * a multi-choice list pre-ticked from the database, and on Done it writes the full ticked set.
     * Example: groups [A id 3, B id 8] and a contact already in 8 give checked [false, true];
     * ticking A and pressing Done sends [3, 8].
     */
    private void onAssignGroup(final Contact contact) {
        if (groups == null) {
            loadGroup();
        }

        if (groups.size() == 0) {
            onNewGroup(contact);
        } else {
            // checked and labels are index-aligned with groups; the positive handler maps ticked
            // positions back through groups.get(i).
            final boolean[] checked = new boolean[groups.size()];
            final String[] labels = new String[groups.size()];
            final List<Integer> groupIds = getDbService().findGroupIdsByContactId(contact.getId());
            int i = 0;
            for (Contact c : groups) {
                checked[i] = groupIds.contains(c.getId());
                labels[i] = c.getContact();
                i++;
            }
            final DialogInterface.OnClickListener actionListner = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:
                            final List<Integer> gIds = new ArrayList<Integer>();
                            for (int i = 0; i < checked.length; i++) {
                                if (checked[i]) {
                                    gIds.add(groups.get(i).getId());
                                }
                            }
                            // Receives the complete selection, including unchanged memberships; an
                            // empty list is sent when everything is unticked.
                            getDbService().assignGroupContact(contact.getId(), gIds);
                            load(false);
                            break;
                        default:
                            break;
                    }

                }
            };
            final AlertDialog dlg = new AlertDialog.Builder(getActivity()).setMultiChoiceItems(labels, checked,
                    new DialogInterface.OnMultiChoiceClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            checked[which] = isChecked;
                        }
                    }).setPositiveButton("Done", actionListner)
                    .setTitle("Assign contact " + contact.getContactOrNumber() + " To Group")
                    .setNeutralButton("New Group", new DialogInterface.OnClickListener() {

                        // After the new group is saved, onNewGroup's refresh reloads the groups
                        // and reopens this dialog, so the new group is listed.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onNewGroup(contact);
                        }
                    }).setNegativeButton("Cancel", null).create();
            dlg.show();
        }
    }

    /**
     * Replaces the groups list and adds or overwrites names in groupMap without clearing it first.
     */
    private void loadGroup() {
        groups = getDbService().getContactGroups();
        for (Contact c : groups) {
            groupMap.put(c.getId(), c.getContact());
        }
    }

    /**
     * Opens the group editor on an empty ContactGroup. Its refresh callback reloads the groups and
     * returns to the assignment dialog for the same contact.
     */
    private void onNewGroup(final Contact contact) {
        final GroupFragment.ContactGroup g = new GroupFragment.ContactGroup();
        final GroupDialog dlg = GroupDialog.createInstance(g, new OnDataChange() {
            @Override
            public void refresh() {
                loadGroup();
                onAssignGroup(contact);
            }
        });
        dlg.show(getFragmentManager(), "groupDialog");
    }

    @Override
    protected int getResourceId() {
        return R.layout.contact_group_manage;
    }

    /**
     * Rows show columns 1 and 2 joined by " - " on the first line and the contact's group names on
     * the second.
     */
    class ContactGroupTextAdapter extends SearchIndexAdapter {
        LayoutInflater inflater;

        public ContactGroupTextAdapter(AbstractActivity context, int layout, Cursor rs, String[] from, int[] to,
                SearchAdapter.SqlParam sqlParam) {
            super(context, layout, rs, from, to, sqlParam);
            inflater = context.getLayoutInflater();
        }

        @Override
        public Cursor runQuery(CharSequence constraint) {
            // The constraint is uppercased and matched as a substring against upper(display_name)
            // and contact_no. For example, "ab" gives the params "%AB%" and "%AB%". The condition
            // starts with "And" because the base SQL already has a Where clause.
            String sqlStr = getParam().getSql();
            String[] params = new String[] {};
            if (constraint != null && constraint.toString().length() > 0) {
                constraint = constraint.toString().toUpperCase(App.locale);
                sqlStr += " And  (upper(display_name) like ? OR contact_no like ?) ";
                params = new String[] { "%" + constraint.toString().toUpperCase(App.getAppLocale()) + "%",
                        "%" + constraint + "%" };
            }
            sqlStr += " Order by display_name";

            return executeQuery(sqlStr, params);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Relies on android.R.layout.simple_list_item_2 inflating a TwoLineListItem; column 0
            // is the contact id used to look up groups.
            final TwoLineListItem lstItem = (TwoLineListItem) view;

            lstItem.getText1().setText(
                    CommonUtils.append(" - ", new String[] { cursor.getString(1), cursor.getString(2) }));
            lstItem.getText2().setText(getGroupText(cursor.getInt(0)));
        }
    }

    @Override
    public void onFilterStart() {
        // The action bar is hidden while the search filter is active and restored in onFilterEnd.
        getSherlockActivity().getSupportActionBar().hide();
    }

    @Override
    public void onFilterEnd() {
        getSherlockActivity().getSupportActionBar().show();
    }

    /**
     * Built on the first index selection over column 1 and then reused.
     */
    AlphabetIndexer indexer;

    @Override
    public void onIndexSelect(int index) {
        if (mAdapter != null && mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
            if (indexer == null) {
                StringBuilder sb = new StringBuilder();
                for (String s : getSections()) {
                    sb.append(s);
                }
                // AlphabetIndexer expects the cursor to be sorted by the indexed column; both
                // runQuery and ContactLoadTask order by display_name.
                indexer = new AlphabetIndexer(mAdapter.getCursor(), 1, sb.toString());
            }
            // Rebound on every selection because onComplete and filtering replace the adapter's
            // cursor, and the one the indexer held may have been closed.
            indexer.setCursor(mAdapter.getCursor());
            lstView.setSelection(indexer.getPositionForSection(index));
        }
    }

    /**
     * Runs the base query ordered by display_name and also fetches the contact-to-group map,
     * handing both to onComplete.
     */
    private class ContactLoadTask extends AbstractTask<SearchAdapter.SqlParam, Object[]> {

        private ContactLoadTask(AbstractFragment frg, AbstractTask.Result<Object[]> resultHandler) {
            super(frg.getAapiActivity(), false, false, resultHandler);
        }

        @Override
        protected Object[] executeTask(DbInvoker dbService, SearchAdapter.SqlParam... params) {
            String sqlStr = params[0].getSql();
            sqlStr += " Order by display_name";

            Cursor rs = dbService.executeSelect(sqlStr, new String[] {});
            // Index 0 holds the cursor and index 1 the map; onComplete casts in this order.
            return new Object[] { rs, dbService.getContactAndGroups() };
        }
    }

    @Override
    public void onComplete(Object[] result) {
        final Cursor cursor = (Cursor) result[0];
        final Map<Integer, Set<Integer>> contactGroup = (Map<Integer, Set<Integer>>) result[1];
        // The final field is cleared and refilled rather than reassigned, because getGroupText
        // reads this map while rows bind.
        contactGroups.clear();
        for (Map.Entry<Integer, Set<Integer>> entry : contactGroup.entrySet()) {
            contactGroups.put(entry.getKey(), entry.getValue());
        }

        // The previous cursor is closed and detached before the new one is set, so the adapter
        // never keeps a reference to the closed cursor.
        if (mAdapter.getCursor() != null) {
            mAdapter.getCursor().close();
            mAdapter.changeCursor(null);
        }
        mAdapter.changeCursor(cursor);
        // Hides the progress view and picks the list or the empty message from the new row count.
        stopLoading();
    }

    /**
     * With sync, loadContacts runs from the ContactSyncTask refresh callback after the sync
     * finishes; without it, loadContacts runs at once.
     */
    private void load(boolean withSync) {
        if (withSync) {
            ContactSyncTask syncTask = new ContactSyncTask(getAapiActivity().getMyApp(), new OnDataChange() {

                @Override
                public void refresh() {
                    loadContacts();

                }
            });
            syncTask.execute();
        } else {
            loadContacts();
        }
    }

    private void loadContacts() {
        // Skipped when the fragment is detached or not added, for example when a sync finishes
        // after the screen was left.
        if (!isDetached() && isAdded()) {
            loadGroup();
            new ContactLoadTask(this, this).execute(sqlParam);
        }
    }

    @Override
    public void onDestroy() {
        // The last loaded cursor is closed with the screen.
        if (mAdapter != null && mAdapter.getCursor() != null)
            mAdapter.getCursor().close();
        super.onDestroy();
    }

    @Override
    public void onException(Throwable t) {
        // Logs the error, shows a toast and still calls stopLoading so that the progress view is
        // hidden.
        t.printStackTrace();
        Log.e(getActivity().getPackageName(), "Error Loading Contacts", t);
        Toast.makeText(getActivity(), "Error Loading Contacts", Toast.LENGTH_LONG).show();
        stopLoading();
    }

    void startLoading() {
        // Shows only the progress container. Like stopLoading, it does nothing while the fragment
        // is removing, detached or not added.
        if (!isRemoving() && !isDetached() && isAdded()) {
            getView().findViewById(R.id.progressContainer).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lstContainer).setVisibility(View.GONE);
            getView().findViewById(R.id.internalMsg).setVisibility(View.GONE);
        }
    }

    void stopLoading() {
        if (!isRemoving() && !isDetached() && isAdded()) {
            getView().findViewById(R.id.progressContainer).setVisibility(View.GONE);
            // The list's row count after changeCursor decides the view: zero shows internalMsg
            // instead of the list.
            final boolean empty = lstView.getCount() == 0;
            if (empty) {
                getView().findViewById(R.id.lstContainer).setVisibility(View.GONE);
                getView().findViewById(R.id.internalMsg).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.lstContainer).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.internalMsg).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Adds a single "Edit" entry with group, id and order all set to 1.
        menu.add(1, 1, 1, "Edit");

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is the adapter's cursor moved to that row; its column 0 is the id used to
        // reload the full Contact.
        final Cursor rs = (Cursor) parent.getItemAtPosition(position);
        final Contact c = getDbService().findContactById(rs.getInt(0));
        openMenu(c);
    }

    /**
     * After confirmation, the contact is deleted, the search widget is reset and the list reloads
     * without a sync.
     */
    private void deleteContact(final Contact contact) {
        DialogHelper.showConfirm(getActivity(), "Contact Removal",
                "Are you sure to remove Contact " + contact.getContactOrNumber(),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                getDbService().deleteContact(contact.getId());
                                indexLstView.reset();
                                load(false);
                                break;

                            default:
                                break;
                        }

                    }
                });
    }

    private void openMenu(final Contact contact) {
        // The positions in this array must match the cases in the click switch: 0 edit, 1 group, 2
        // remove.
        final String[] menu = new String[] { "Edit", "Group", "Remove" };
        final AlertDialog dlg = new AlertDialog.Builder(getActivity()).setItems(menu,
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        onAddEditContact(contact.getId());
                        break;
                    case 1:
                        onAssignGroup(contact);
                        break;
                    case 2:
                        deleteContact(contact);
                        break;

                    default:
                        break;
                }
            }
        }).create();
        dlg.show();
    }

}
