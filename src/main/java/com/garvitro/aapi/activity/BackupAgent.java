/*
 * Registers the app's shared preferences and its SQLite database file with the Android backup
 * framework. Each backup and restore runs while holding App.LOCK, so other code that takes the
 * same lock cannot touch those files mid-operation.
 */
package com.garvitro.aapi.activity;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.garvitro.aapi.app.App;

import java.io.IOException;

public class BackupAgent extends BackupAgentHelper {

	@Override
	public void onCreate() {
		Log.d("Aapi.BackupAgent", "onCreate called");
		SharedPreferencesBackupHelper preferencesBackupHelper = new SharedPreferencesBackupHelper(
				this, App.PREF_KEY);

		addHelper(App.BACKUP_PREF_KEY, preferencesBackupHelper);

		// FileBackupHelper names files relative to the app's files directory, so the leading ..
		// steps over to the sibling databases directory.
		FileBackupHelper fileBackupHelper = new FileBackupHelper(this,
				"../databases/aapi.db");
		addHelper("aapi.db", fileBackupHelper);

	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		synchronized (App.LOCK) {
			super.onBackup(oldState, data, newState);
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		Log.d("Aapi.BackupAgent", "onRestore called");
		synchronized (App.LOCK) {
			Log.d("Aapi.BackupAgent", "onRestore in-lock");
			super.onRestore(data, appVersionCode, newState);

		}
	}
}
