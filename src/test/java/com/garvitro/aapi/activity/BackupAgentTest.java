/*
 * Sets up the backup agent and reads its dispatcher's private helper map by reflection. It checks
 * that the helper under App.BACKUP_PREF_KEY covers exactly App.PREF_KEY. It also checks that the
 * file helper keyed "aapi.db" covers the database.
 */
package com.garvitro.aapi.activity;

import static org.junit.Assert.assertArrayEquals;

import android.app.backup.BackupHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import com.garvitro.aapi.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Android backup: the agent backs up the preference file the app writes, and the database.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {

	@Test
	public void backsUpThePreferencesAndTheDatabase() {
		BackupAgent agent = Robolectric.setupBackupAgent(BackupAgent.class);
		// mHelpers is the dispatcher's private map from key to helper.
		Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
		SharedPreferencesBackupHelper prefs = (SharedPreferencesBackupHelper) helpers.get(App.BACKUP_PREF_KEY);
		assertArrayEquals(new String[] { App.PREF_KEY }, ReflectionHelpers.getField(prefs, "mPrefGroups"));
		FileBackupHelper db = (FileBackupHelper) helpers.get("aapi.db");
		// FileBackupHelper resolves names against the files directory, so "../" reaches the
		// sibling databases directory.
		assertArrayEquals(new String[] { "../databases/aapi.db" }, ReflectionHelpers.getField(db, "mFiles"));
	}
}
