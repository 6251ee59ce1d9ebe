/*
 * Copies the device's phone contacts and contact groups into the local contact table, off the UI
 * thread. sync indexes existing rows under several number/name keys, inserts device entries that
 * match none, deletes unreferenced duplicate numbers, then calls syncGroup, which inserts missing
 * groups and links members into contact_group through insertContactGroup and getContactByGroup.
 * One connection, keyed by this task's hashCode, serves every step and is released when sync ends;
 * the optional refresher is then notified on the UI thread.
 */
package com.garvitro.aapi.activity;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;

import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.db.mapper.DbMapper;
import com.garvitro.aapi.fragement.OnDataChange;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ContactSyncTask extends AsyncTask<Void, Integer, Boolean> {

	private final App app;
	/**
	 * Stays null with the one-argument constructor, and then onPostExecute notifies nobody.
	 */
	private OnDataChange refresher;

	public ContactSyncTask(App app) {
		this.app = app;
	}

	public ContactSyncTask(App app, OnDataChange refresher) {
		this.app = app;
		this.refresher = refresher;
	}

	@Override
	protected Boolean doInBackground(Void... param) {
		return sync();

	}

	/**
	 * Returns false if any step throws; the finish time goes into the session handler only on
	 * success, so a failed run keeps the previous value.
	 */
	private boolean sync() {
		long time = System.currentTimeMillis();
		try {

			// Released under the same key in the finally block, so every exit path returns the
			// connection.
			DbInvoker service = app.getDbService(hashCode());

			Map<String, Integer> map = new HashMap<String, Integer>();
			String sql = "Select _id, phone_id, contact_no,display_name from contact where is_group = 0";
			Cursor rs = service.executeSelect(sql, new String[0]);
			Locale locale = App.getAppLocale();
			app.log("Syncronize Contacts");
			while (rs.moveToNext()) {
				int id = rs.getInt(0);
				Integer phoneId = DbMapper.getInt(rs, 1, null);
				String displayName = DbMapper.getString(rs, 3);
				String phone = DbMapper.getString(rs, 2);
				// Only the last ten characters of the upper-cased number form the key, so
				// +919876543210 and 09876543210 both become 9876543210; shorter numbers are kept
				// whole.
				String noKey = StringUtils.right(phone.toUpperCase(locale), 10);
				String nameKey = "";

				if (!StringUtils.isEmpty(displayName)) {
					nameKey = displayName.toUpperCase(locale);
				}

				// Each row is indexed under up to five keys, from most to least specific; rows
				// without a device phone id get only the number-based keys, and a later row with
				// the same key overwrites the earlier id.
				if (phoneId != null) {
					map.put(phoneId.toString(), id);
					map.put(phoneId.toString() + "-" + noKey, id);
					map.put(phoneId.toString() + "-" + noKey + "-" + nameKey, id);
				}
				map.put(noKey, id);
				map.put(noKey + "-" + nameKey, id);
			}
			rs.close();

			String[] projection = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER };
			List<String> lstInsert = new ArrayList<String>();
			List<String> lstUpdate = new ArrayList<String>();

			Cursor cursor = app.getContentResolver().query(Phone.CONTENT_URI, projection, null, null,
					Phone.DISPLAY_NAME);

			try {
				while (cursor.moveToNext()) {
					// Pending inserts are flushed in batches of 50 so each generated INSERT ...
					// UNION ALL statement stays bounded; the remainder is flushed after the loop.
					if (lstInsert.size() >= 50) {
						executeInsertCommand(service, lstInsert);
						lstInsert.clear();
					}

					if (lstUpdate.size() >= 50) {
						executeUpdateCommand(service, lstUpdate);
						lstUpdate.clear();
					}
					int phoneId = cursor.getInt(0);
					String number = cursor.getString(2);
					String displayName = cursor.getString(1);
					if (!TextUtils.isEmpty(number)) {

						String noKey = StringUtils.right(number.toUpperCase(locale), 10);
						String nameKey = displayName.toUpperCase(locale);

						// Lookup falls back from phone id plus number plus name, to number plus
						// name, to number alone; only an entry matching none of the three is
						// queued, so a device contact whose last ten digits already exist locally
						// is never added again, even under a new name.
						Integer id = map.get(phoneId + "-" + noKey + "-" + nameKey);
						if (id == null) {
							id = map.get(noKey + "-" + nameKey);
							if (id == null) {
								id = map.get(noKey);
								if (id == null) {
									// Each queued entry is a SELECT of literal values that
									// executeInsertCommand joins with UNION ALL under one INSERT.
									lstInsert.add("Select "
											+ CommonUtils.appendForSql(phoneId, number, displayName));

								}
							}
						}

					}
				}
			} finally {
				cursor.close();
				if (rs != null) {
					rs.close();
				}
			}
			// Flushes whatever is left below the batch size; both helpers return at once on an
			// empty list.
			executeInsertCommand(service, lstInsert);
			executeUpdateCommand(service, lstUpdate);

			// Deletes every copy of a duplicated number but the first unless sch_contact references
			// that copy, so referenced rows and one copy of each number survive.
			sql = "Delete from contact where _id not IN(select contact_id from sch_contact) "
					+ " and _id not IN(Select min(_id) from contact group by contact_no) "
					+ " and contact_no IN(Select contact_no from contact group by contact_no having count(*)>1)";

			// Runs after the inserts, so rows added in this pass are included in the duplicate
			// check.
			service.executeSQL(sql);
			// Errors while reading device groups or linking members are caught and logged inside
			// syncGroup, so they do not make sync return false.
			syncGroup(service);

		} catch (Exception ex) {
			app.log("Fail while syncronzing ", ex);
			return false;
		} finally {
			app.releaseConnection(hashCode());
		}
		// Records when the last successful sync finished, in epoch milliseconds.
		app.getSessionHandler().putValue("contactSyncTiming", System.currentTimeMillis());
		app.log("Sync Timing " + (System.currentTimeMillis() - time));
		return true;
	}

	/**
	 * Groups are matched by trimmed, upper-cased title, not by device id, so a device group whose
	 * title already exists locally is not inserted again.
	 */
	private void syncGroup(DbInvoker service) {
		Cursor rs = null;

		Map<String, Integer> map = new HashMap<String, Integer>();

		try {
			String sql = "Select _id, display_name,phone_id from contact Where is_group = 1";
			rs = service.executeSelect(sql, new String[0]);
			while (rs.moveToNext()) {
				int id = rs.getInt(0);
				String title = DbMapper.getString(rs, 1);

				map.put(title.trim().toUpperCase(), id);
			}
		} finally {
			if (rs != null)
				rs.close();
		}

		String[] GROUP_PROJECTION = new String[] { Groups._ID, Groups.TITLE };
		List<String> lstInsert = new ArrayList<String>();
		// Titles queued in this pass, so two device groups sharing a title produce a single local
		// row.
		Set<String> processed = new HashSet<String>();

		Cursor cursor = app.getContentResolver().query(Groups.CONTENT_URI, GROUP_PROJECTION, null,
				null, Groups.TITLE + " ASC");
		try {

			while (cursor.moveToNext()) {
				if (lstInsert.size() >= 50) {
					executeGroupInsertCommand(service, lstInsert);
					lstInsert.clear();
				}

				Integer groupId = cursor.getInt(cursor.getColumnIndex(Groups._ID));
				String title = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
				if (title == null || processed.contains(title.toUpperCase())) {
					continue;
				}
				title = title.trim();
				Integer id = map.get(title.toUpperCase());
				if (id == null) {
					processed.add(title.toUpperCase());
					// The trailing 1 fills is_group, marking the inserted contact row as a group.
					lstInsert.add("Select " + CommonUtils.appendForSql(groupId, title, 1));
				}
			}
			executeGroupInsertCommand(service, lstInsert);
			// Linking runs after the group inserts because it reads the group rows back from the
			// contact table.
			insertContactGroup(service);

		} catch (Exception ex) {
			app.log("Fail while syncronzing group ", ex);
		} finally {
			cursor.close();
			map.clear();
		}

	}

	/**
	 * Builds two indexes from local rows that carry a device phone id: device group id to local
	 * group row, and upper-cased name or last-ten-digit number to local contact row. For each
	 * group it then asks the device for the group's members and inserts the missing contact_group
	 * links.
	 */
	private void insertContactGroup(DbInvoker service) {
		Map<Integer, Integer> gMap = new HashMap<Integer, Integer>();
		Map<String, Integer> cMap = new HashMap<String, Integer>();
		Cursor rs = null;
		try {

			String sql = "Select _id, phone_id,is_group,display_name, contact_no from contact where phone_id is not null";
			rs = service.executeSelect(sql, new String[0]);

			while (rs.moveToNext()) {
				int id = rs.getInt(0);
				// For a group row, phone_id holds the device group _ID stored by syncGroup, which
				// is the value the device membership query filters on.
				Integer phoneId = rs.getInt(1);

				if (DbMapper.getBoolean(rs, 2)) {
					gMap.put(phoneId, id);
					continue;
				}

				String name = rs.getString(3);
				String no = rs.getString(4);

				if (!StringUtils.isEmpty(name)) {
					cMap.put(name.toUpperCase(App.getAppLocale()), id);
				}
				if (!StringUtils.isEmpty(no)) {
					cMap.put(StringUtils.right(no, 10), id);
				}
			}
		} finally {
			if (rs != null)
				rs.close();
		}

		for (Map.Entry<Integer, Integer> entry : gMap.entrySet()) {
			Integer gId = entry.getKey();
			List<Integer> phoneContacts = getContactByGroup(gId, cMap);
			app.log(" Found " + phoneContacts.size() + " For group " + gId + " " + phoneContacts);
			if (phoneContacts.size() > 0) {
				insertContactGroup(service, entry.getValue(), phoneContacts);
			}
		}

	}

	/**
	 * Each contact gets one SELECT guarded by NOT EXISTS, so rerunning the sync leaves existing
	 * links alone instead of duplicating them.
	 */
	private void insertContactGroup(DbInvoker service, Integer groupId, List<Integer> contacts) {
		if (groupId == null || contacts.isEmpty()) {
			return;
		}
		List<String> sqls = new ArrayList<String>();
		for (Integer l : contacts) {
			String sql = "Select " + groupId + " ," + l
					+ " Where not exists " + // avoid possible multiple entry
					" (Select 1 from contact_group where contact_id=" + l + " And group_id="
					+ groupId + ")";
			sqls.add(sql);
		}

		executeContactGroupInsertSQLCommand(service, sqls);
	}

	private void executeContactGroupInsertSQLCommand(DbInvoker service, List<String> sqls) {
		if (sqls.isEmpty()) {
			return;
		}

		// All SELECTs are chained with UNION ALL into one INSERT; unlike contact inserts, a
		// group's links are not split into batches.
		StringBuilder sql = new StringBuilder("Insert into contact_group(group_id, contact_id) ");
		boolean first = true;

		for (String s : sqls) {
			if (!first) {
				sql.append(" union all ");
			}
			first = false;
			sql.append(s);
		}

		service.executeSQL(sql.toString());

	}

	/**
	 * Collects every group-membership data row and maps each device group row id to the list of
	 * device contact ids in it.
	 */
	private Map<Integer, List<Integer>> getPhoneContactByGroup() {
		Cursor dataCursor = null;
		Map<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();
		try {
			dataCursor = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID,
							ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID },
					ContactsContract.Data.MIMETYPE + "=?",
					new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE },
					null);
			while (dataCursor.moveToNext()) {
				int cId = dataCursor.getInt(dataCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID));
				int gId = dataCursor.getInt(dataCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
				List<Integer> cList = map.get(gId);
				if (cList == null) {
					cList = new ArrayList<Integer>();
					map.put(gId, cList);
				}
				cList.add(cId);
			}
		} finally {
			if (dataCursor != null) {
				dataCursor.close();
			}
		}
		return map;
	}

	/**
	 * For each device contact in the group, walks its phone rows and keeps the first that matches
	 * a local row, by upper-cased name first and then by the last ten digits of the number. The
	 * break keeps one local id per contact, and contacts matching nothing are left out.
	 */
	List<Integer> getContactByGroup(int groupId, Map<String, Integer> cMap) {
		Uri groupURI = ContactsContract.Data.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.Data.CONTACT_ID };

		Cursor c = app.getContentResolver().query(groupURI, projection,
				ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + groupId + " AND " + ContactsContract.Data.MIMETYPE + " = ?",
				new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE }, null);
		List<Integer> myContactIds = new ArrayList<Integer>();

		while (c.moveToNext()) {
			String contactId = c.getString(c.getColumnIndex(ContactsContract.Data.CONTACT_ID));
			// Now get the phone number, again using ContentProvider
			Cursor pCur = app.getContentResolver().query(Phone.CONTENT_URI, null,
					Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);

			while (pCur.moveToNext()) {
				String name = pCur.getString(pCur.getColumnIndex(Phone.DISPLAY_NAME));
				String no = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
				app.log("Found " + name + "  no-" + no + "  For group " + groupId);
				Integer myId = null;
				if (name != null) {
					myId = cMap.get(name.toUpperCase(App.getAppLocale()));
				}
				if (myId == null) {
					if (no != null) {
						myId = cMap.get(StringUtils.right(no, 10));
					}
				}
				if (myId != null) {
					myContactIds.add(myId);
					break;
				}
			}
			pCur.close();

		}
		c.close();
		return myContactIds;

	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (refresher != null) {
			refresher.refresh();
		}
	}

	private void executeGroupInsertCommand(DbInvoker service, List<String> sqls) {
		if (sqls.isEmpty()) {
			return;
		}
		StringBuilder sql = new StringBuilder("Insert into contact(phone_id,display_name,is_group) ");
		boolean first = true;
		for (String s : sqls) {
			if (!first) {
				sql.append(" union all ");
			}
			sql.append(s);
			first = false;
		}

		service.executeSQL(sql.toString());

	}

	private void executeInsertCommand(DbInvoker service, List<String> sqls) {

		if (sqls.isEmpty()) {
			return;
		}
		// Column order must match the CommonUtils.appendForSql(phoneId, number, displayName)
		// values built in sync.
		StringBuilder sql = new StringBuilder("Insert into contact(phone_id,contact_no,display_name) ");
		boolean first = true;
		for (String s : sqls) {
			if (!first) {
				sql.append(" union all ");
			}
			sql.append(s);
			first = false;
		}

		service.executeSQL(sql.toString());

	}

	/**
	 * Runs each statement on its own, unlike the insert helpers, which merge theirs into one.
	 */
	private void executeUpdateCommand(DbInvoker service, List<String> sqls) {

		if (sqls.isEmpty()) {
			return;
		}

		for (String s : sqls) {
			service.executeSQL(s);
		}

	}
}
