/*
 * Stand-in for the phone's SMS provider (authority sms), which Robolectric lacks: content://sms
 * lists every message (address, body, date, type, read), content://sms/inbox and /sent list one
 * folder, newest first unless the query gives an order, and an insert into a folder files the
 * message there, dated now unless given a date.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

public class SmsProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, date INTEGER,"
				+ " type INTEGER, read INTEGER)");
		return true;
	}

	private static int folder(Uri uri) {
		String name = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		return name.equals("inbox") ? Telephony.Sms.MESSAGE_TYPE_INBOX
				: name.equals("sent") ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_ALL;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int type = folder(uri);
		if (type != Telephony.Sms.MESSAGE_TYPE_ALL)
			selection = (selection == null ? "" : "(" + selection + ") AND ") + "type = " + type;
		return db.query("sms", projection, selection, selectionArgs, null, null,
				sortOrder == null ? Telephony.Sms.DEFAULT_SORT_ORDER : sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("type", folder(uri));
		if (!row.containsKey("date"))
			row.put("date", System.currentTimeMillis());
		return ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, row));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
