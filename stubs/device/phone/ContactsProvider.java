/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It serves what the app reads through ContactsContract: phone rows (data/phones, also
 * filtered by number), any data rows (group memberships, photos; data/<id>), the photo of a
 * contact (contacts/<id>/photo) and groups. Its rows come from inserts, so a start or a test puts
 * a phone book in: phones at Phone.CONTENT_URI (contact_id, display_name, data1 = number),
 * memberships and photos at Data.CONTENT_URI with their mimetype, groups at Groups.CONTENT_URI.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import java.util.List;

public class ContactsProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
				+ " display_name TEXT, data1 TEXT, data15 BLOB)");
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)");
		db.execSQL("CREATE VIEW phones AS SELECT d.*, (SELECT p._id FROM data p WHERE p.contact_id = d.contact_id"
				+ " AND p.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "') AS photo_id FROM data d WHERE d.mimetype = '"
				+ Phone.CONTENT_ITEM_TYPE + "'");
		return true;
	}

	private static String and(String selection, String condition) {
		return selection == null ? condition : "(" + selection + ") AND " + condition;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		String table = "data";
		if (path.get(0).equals("groups")) {
			table = "groups";
		} else if (path.get(0).equals("contacts")) {
			selection = and(selection, "contact_id = " + Long.parseLong(path.get(1)) + " AND mimetype = '"
					+ Photo.CONTENT_ITEM_TYPE + "'");
		} else if (path.size() > 1 && path.get(1).equals("phones")) {
			table = "phones";
			if (path.size() > 3) {
				selection = and(selection, "replace(replace(data1, ' ', ''), '-', '') = '"
						+ path.get(3).replace(" ", "").replace("-", "").replace("'", "''") + "'");
			}
		} else if (path.size() > 1) {
			selection = and(selection, "_id = " + Long.parseLong(path.get(1)));
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> path = uri.getPathSegments();
		ContentValues row = new ContentValues(values);
		String table = path.get(0).equals("groups") ? "groups" : "data";
		if (path.size() > 1 && path.get(1).equals("phones"))
			row.put("mimetype", Phone.CONTENT_ITEM_TYPE);
		return ContentUris.withAppendedId(uri, db.insert(table, null, row));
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
