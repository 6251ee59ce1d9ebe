/*
 * Replaces the app's database file with a chosen backup on a background thread while a
 * non-cancelable progress dialog covers the screen. onPreExecute shows the dialog and closes the
 * open database, doInBackground copies the file, and onPostExecute dismisses the dialog and shows
 * a toast. Any failure is stored in ex, so the outcome is reported from that field rather than
 * from the Boolean result.
 */
package com.garvitro.aapi.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garvitro.aapi.R;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.exception.FunctionalException;
import com.garvitro.aapi.util.general.file.FileHelper;

import java.io.File;

public class RestoreTask extends AsyncTask<File, Integer, Boolean> {
	private final AbstractActivity parentActivity;
    private final App app;
    private final File file;
    private ProgressDialog progress;
    
    private Exception ex;
    
    public RestoreTask(AbstractActivity context, File f) {
    	this.parentActivity = context;
    	this.app = context.getMyApp();
    	this.file = f;
	}
    
    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
    	
    	progress = new ProgressDialog(parentActivity);
        progress.setMessage("Restore in progress\n  Wait...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        
        // Runs on the UI thread before doInBackground, so the database is closed before any copy
        // touches its file.
        app.forceCloseDatabase();
    	
    }
	
	@Override
	protected Boolean doInBackground(File... param) {
		// The inner catch wraps any Throwable, errors included, in a RuntimeException so the outer
		// catch records it in ex and returns false instead of ending the task with it.
		try {
			try {
				return restoreDatabase(param[0]);
			} catch (Throwable t) {
				throw new RuntimeException(t.getMessage(), t);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex = e;
			return false;
		}
		
	}

	/**
	 * Copies the live database to a file named temp beside src first, so a failed restore can be
	 * rolled back; if this first copy fails, the database file has not yet been changed.
	 */
	private boolean restoreDatabase(File src) throws Exception {
		File temp = null;
		
		temp = new File(src.getParentFile(), "temp");
		
		try {
			FileHelper.copyFile(app.getDatabaseFile(), temp);
		}catch (Exception ex){
			throw new FunctionalException("Restore fail.Fail to create backup of current database file", ex);
		}
		
		try {
			FileHelper.copyFile(src, app.getDatabaseFile());
		} catch (Exception ex){
			// Puts the previous database back before rethrowing. temp is deleted once the copy or
			// the rollback succeeds, and kept when the rollback fails.
			FileHelper.copyFile(temp, app.getDatabaseFile());
			temp.delete();
			throw new FunctionalException("Restore fail.Failt to copy file", ex);
		}
		temp.delete();

		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
        progress.dismiss();
        
		// ex, not result, picks the message; the failure toast appends the exception's message to
		// the resource text.
		if (ex != null) {
			Toast.makeText(parentActivity, parentActivity.getResources().getString( R.string.fail_to_restore) + ex.getMessage() + " ", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(parentActivity, parentActivity.getResources().getString(R.string.aapi_restored), Toast.LENGTH_LONG).show();
		}
	}
}
