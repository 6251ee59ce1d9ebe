/*
 * The Facebook stand-in's own store, a SQLite database "facebook.db" with the FQL tables the app
 * asks for: user (uid, name, birthday, birthday_date, pic_square), friend (uid1, uid2), event
 * (eid, name, start_time, description, host) and event_member (eid, uid). me() is the signed-in
 * local user LOCAL_USER_ID; now() is the current time in start_time's text form. Put friends and
 * events in with plain inserts (see README).
 */
package com.facebook;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FacebookStore extends SQLiteOpenHelper {

	public static final String LOCAL_USER_ID = "1";
	private static final String START_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	public FacebookStore(Context context) {
		super(context, "facebook.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE user (uid TEXT PRIMARY KEY, name TEXT, birthday TEXT, birthday_date TEXT, pic_square TEXT)");
		db.execSQL("CREATE TABLE friend (uid1 TEXT, uid2 TEXT)");
		db.execSQL("CREATE TABLE event (eid TEXT PRIMARY KEY, name TEXT, start_time TEXT, description TEXT, host TEXT)");
		db.execSQL("CREATE TABLE event_member (eid TEXT, uid TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	static JSONArray query(Context context, String fql) throws JSONException {
		String now = new SimpleDateFormat(START_TIME_FORMAT, Locale.US).format(new Date());
		String sql = fql.replace("me()", "'" + LOCAL_USER_ID + "'").replace("now()", "'" + now + "'");
		JSONArray rows = new JSONArray();
		FacebookStore store = new FacebookStore(context);
		try {
			Cursor cursor = store.getReadableDatabase().rawQuery(sql, null);
			while (cursor.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					row.put(cursor.getColumnName(i), cursor.isNull(i) ? JSONObject.NULL : cursor.getString(i));
				}
				rows.put(row);
			}
			cursor.close();
		} finally {
			store.close();
		}
		return rows;
	}
}
