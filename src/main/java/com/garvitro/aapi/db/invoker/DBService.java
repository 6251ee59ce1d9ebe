/*
 * SQLiteOpenHelper that builds the app database from SQL scripts kept as raw resources. On first
 * creation it runs the schema script, then one of two seed scripts chosen by whether the app
 * locale's country is "IN". On upgrade it runs one script per version, in order, from oldVersion +
 * 1 through newVersion, finding each by reflection. Any script failure is rethrown as
 * RuntimeException, which aborts creation or upgrade.
 */
package com.garvitro.aapi.db.invoker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garvitro.aapi.R;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.exception.FunctionalException;
import com.garvitro.aapi.util.general.file.FileHelper;

import java.util.List;

public class DBService extends SQLiteOpenHelper {

	private final Context context;

	public DBService(Context context) {
		super(context, App.DATABASE_NAME, null, App.DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		Log.i(context.getPackageName(), "Creating database");
		try {
			executeRawFile(database, R.raw.database);
			Log.i(context.getPackageName(), "Inserting basic data");
			if ("IN".equalsIgnoreCase(App.getAppLocale().getCountry())) {
				executeRawFile(database, R.raw.basic_data_in);
			} else {
				executeRawFile(database, R.raw.basic_data);
			}
		} catch (FunctionalException e) {
			throw new RuntimeException("Fail to Create Database", e);
		}
	}

	/**
	 * Joins lines, each prefixed by two spaces so words on adjacent lines stay apart, and executes
	 * the buffer when a line holds a semicolon past its first character; text after the last such
	 * line is not executed.
	 */
	private void executeRawFile(SQLiteDatabase database, int fileId) throws FunctionalException {
		List<String> lst = FileHelper.readAsList(context, fileId);
		StringBuilder sb = new StringBuilder();
		for (String s : lst) {
			sb.append("  " + s);
			if (s.indexOf(";") > 0) {
				Log.d(context.getPackageName(), "Executing " + s);
				database.execSQL(sb.toString());
				sb.setLength(0);
			}
		}
	}

	/**
	 * Finds the R.raw field named database_version_<N>, e.g. 7 gives database_version_7, and
	 * returns -1 when no such field exists.
	 */
	private static int getVersionFile(int fileId) {
		try {
			return R.raw.class.getField("database_version_" + fileId).getInt(null);
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(DBService.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
		// Example: upgrading from 6 to 8 runs the version 7 script then the version 8 script; a
		// missing script stops the upgrade with an exception.
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			try {
				int version = getVersionFile(i);
				if (version == -1) {
					throw new RuntimeException("Database upgrade missing upgrade file for version  " + i);
				}
				Log.i("RxtabUpgrade", "Executing Database file version" + i);
				executeRawFile(db, version);
			} catch (FunctionalException ex) {
				throw new RuntimeException("Fail to Upgrade Database", ex);
			}

		}
	}

}
