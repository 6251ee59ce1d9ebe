/*
 * Copies the app database into a folder named for the current day under the chosen directory, on a
 * background thread. onPreExecute shows a progress dialog that cannot be cancelled and
 * force-closes the database before the copy; doInBackground does the copy; onPostExecute dismisses
 * the dialog and reports the error message or the folder name.
 */
package com.garvitro.aapi.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garvitro.aapi.R;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.util.general.file.FileHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BackUpTask extends AsyncTask<Void, Integer, File> {

	AbstractActivity ownerActivity;
	ProgressDialog progress;
	App app;
	File folder;
	/**
	 * Set by doInBackground on failure and read in onPostExecute on the UI thread.
	 */
	Exception ex;

	public BackUpTask(AbstractActivity ownerActivity, File folder) {
		this.ownerActivity = ownerActivity;
		this.app = ownerActivity.getMyApp();
		this.folder = folder;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progress = new ProgressDialog(ownerActivity);
		progress.setMessage(ownerActivity.getResources().getString(R.string.backup_in_progress)
		+ownerActivity.getResources().getString(R.string.please_wait));
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		progress.show();
		app.forceCloseDatabase();
	}

	@Override
	protected File doInBackground(Void... param) {
		File file;
		try {
			// Folder name is "Aapi_" plus yyyyMMdd for today, so two backups on one day target the
			// same folder.
			file = new File(folder, "Aapi_"
					+ new SimpleDateFormat("yyyyMMdd", App.locale)
							.format(Calendar.getInstance().getTime()));
			FileHelper.copyFile(app.getDatabaseFile(), new File(file, "aapi.db"));

		} catch (Exception ex) {
			file = null;
			this.ex = ex;
		}
		return file;
	}

	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);
		progress.dismiss();
		// On failure result is null, so only the error branch may run; the success branch reads
		// result's name.
		if (ex != null) {
			Toast.makeText(ownerActivity,
					ownerActivity.getResources().getString(R.string.error) + " " + ex.getMessage(),
					Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(
					ownerActivity,
					ownerActivity.getResources().getString(R.string.backup_file_created_sucessfully) + " "  + result.getName(),
					Toast.LENGTH_LONG).show();
	}

}
