/*
 * Application object holding app-wide constants for the database and preferences, a process-wide
 * locale with its date symbols, and one shared DbInvoker connection. Callers pass an id to
 * getDbService, which records it and opens a connection if none is open. releaseConnection removes
 * the id and closes the connection once no ids remain, and forceCloseDatabase drops every id and
 * closes at once. All three synchronize on the static LOCK. Logging goes to a text file under
 * getAppDir when isDebug is true and to logcat otherwise, and isDebug returns false here.
 */
package com.garvitro.aapi.app;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.session.SessionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class App extends Application {

	public static final int DATABASE_VERSION = 8;
	public static final String DATABASE = "aapi";
	public static final String DATABASE_EXT = "db";
	public static final String DATABASE_NAME = DATABASE + "." + DATABASE_EXT;
	public static final String PREF_KEY = "com.garvitro.aapi.pref";
	private static final long MIUTE_5 = 5 * 60 * 1000;
	private static DateFormatSymbols formatter;

	public static String BACKUP_PREF_KEY = PREF_KEY + ".backup";
	public static final Object LOCK = new Object();
	/**
	 * Ids of callers that currently share the connection; because it is a set, registering the
	 * same id twice needs only one release.
	 */
	private final Set<Integer> activityIds = new HashSet<Integer>();

	public static Locale locale = Locale.US;// TODO better handling when
											// Context is not available

	private DbInvoker dbService;

	@Override
	public void onCreate() {
		// Reads the device locale before anything else runs so static users such as getAppLocale
		// see it; formatter is not rebuilt here, so getDateFormatter builds it lazily from this
		// locale on first use.
		locale = getResources().getConfiguration().locale;
		super.onCreate();
	}

	/**
	 * Replaces the locale and the date symbols together so getDateFormatter stays in step with
	 * getAppLocale.
	 */
	public static void setAppLocale(Locale locale) {
		App.locale = locale;
		App.formatter = new DateFormatSymbols(locale);
	}

	public static Locale getAppLocale() {
		// Falls back to the JVM default when the locale has been set to null.
		if (locale == null) {
			locale = Locale.getDefault();
		}
		return locale;
	}

	private SessionHandler sessionHandler;
	private long lastTimeStamp;

	public SessionHandler getSessionHandler() {
		if (sessionHandler == null) {
			// Created on first request over the private preferences file "PREFS_PRIVATE" and
			// reused afterwards.
			sessionHandler = new SessionHandler(getSharedPreferences("PREFS_PRIVATE", MODE_PRIVATE));
		}
		return sessionHandler;
	}

	public DbInvoker getDbService(int id) {
		synchronized (LOCK) {
			activityIds.add(id);
			// A new DbInvoker is made both when none exists and when the previous one reports
			// closed; lastTimeStamp records when it was opened.
			if (dbService == null || !dbService.isOpen()) {
				dbService = new DbInvoker(this);
				dbService.open();
				lastTimeStamp = System.currentTimeMillis();
			}
			return dbService;
		}
	}

	public void forceCloseDatabase() {
		synchronized (LOCK) {
			// Clearing the ids means later releaseConnection calls with old ids find dbService
			// null and do nothing.
			activityIds.clear();
			if (dbService != null) {
				dbService.close();
				dbService = null;
			}
		}
	}

	public void releaseConnection(int id) {
		synchronized (LOCK) {
			activityIds.remove(id);
			// Example: with ids {3, 7}, releasing 3 leaves {7} and the connection stays open;
			// releasing 7 empties the set and closes it.
			if (activityIds.isEmpty()) {
				if (dbService != null) {
					dbService.close();
					dbService = null;
				}
			}
		}
	}

	public File getDatabaseDir() {
		// The folder DBService's SQLiteOpenHelper keeps the database in, e.g. "<dataDir>/databases".
		return getDatabasePath(DATABASE_NAME).getParentFile();
	}

	public File getDatabaseFile() {
		// Yields the same path getDatabasePath gives for DATABASE_NAME.
		return new File(getDatabaseDir(), DATABASE_NAME);
	}

	public void log(String msg) {
		if (isDebug()) {
			writeExceptionTrace(msg, null);
		} else {
			Log.d("com.garvitro.aapi", msg);
		}
	}

	public boolean isDebug() {
		return false;
	}

	public void log(String msg, Throwable t) {
		if (isDebug()) {
			writeExceptionTrace(msg, t);
		} else {
			Log.e("com.garvitro.aapi", msg, t);
		}
	}

	public File getAppDir() {
		File dir;
		File sdCard = Environment.getExternalStorageDirectory();
		// External storage is used only when it exists and is writable; otherwise a private app
		// directory named after DATABASE is used.
		if (sdCard.exists() && sdCard.canWrite()) {
			dir = new File(sdCard, getPackageName());
			if (!dir.exists()) {
				dir.mkdir();
			}
		} else {
			dir = getDir(App.DATABASE, MODE_PRIVATE);
		}
		return dir;
	}

	public File getLogFile() {
		File dir = getAppDir();
		return new File(dir, getPackageName() + ".txt");
	}

	@SuppressWarnings("deprecation")
	public void writeExceptionTrace(String title, Throwable trace) {
		// Appends a timestamped line and an optional stack trace, closing the writer on each call;
		// a write failure is logged to logcat instead of thrown.
		if (isDebug()) {
			PrintWriter debug;
			File logFile = getLogFile();
			try {
				debug = new PrintWriter(new FileOutputStream(logFile, true));
				debug.println(Calendar.getInstance().getTime() + "  " + title);
				if (trace != null) {
					trace.printStackTrace(debug);
					debug.println();
				}
				debug.close();
			} catch (Throwable ex) {
				Log.e(getPackageName().toString(), "Fail to write log ", ex);
			}
		} else {
			// Non-debug path logs at error level with the package name as tag, even when trace is
			// null.
			Log.e(getPackageName(), Calendar.getInstance().getTime() + "  "
					+ title, trace);
		}
	}

	public boolean hasTelephony() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static DateFormatSymbols getDateFormatter() {
		// Built lazily from the current locale; once built, only setAppLocale replaces it.
		if (formatter == null) {
			formatter = new DateFormatSymbols(locale);
		}
		return formatter;
	}

	static class TestRunnable implements Runnable {

		App app;
		boolean first = true;
		boolean gotConnection = false;

		TestRunnable(App app) {
			this.app = app;
		}

		@Override
		public void run() {
			// First run only sleeps one second; any later run logs a deadlock warning unless
			// gotConnection is true.
			if (first) {
				first = false;
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					// silent
				}
			} else {
				if (!gotConnection)
					app.log("Could not got db connection in time database seems to be in deadlock");
			}
		}

	}

}
