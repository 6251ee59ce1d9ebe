/*
 * Hosts the "more" screen: it wires its buttons to settings, help, group and network-import
 * screens, and to a backup task, and runs import, export and restore through a file-picker
 * activity. Each picker launch carries a request code, and onActivityResult maps that code to an
 * action: 2 imports message templates, 3 imports schedules, 4 exports schedules and 6 restores a
 * backup. Imports run on a plain thread behind a progress dialog. Exports run through ExportTask,
 * which reads schedules from the database and writes them as CSV rows.
 */
package com.garvitro.aapi.fragement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.garvitro.aapi.R;
import com.garvitro.aapi.action.ImportAction;
import com.garvitro.aapi.activity.AbstractActivity;
import com.garvitro.aapi.activity.BackUpTask;
import com.garvitro.aapi.activity.FBFriendsActivity;
import com.garvitro.aapi.activity.FilePickerActivity;
import com.garvitro.aapi.activity.GroupActivity;
import com.garvitro.aapi.activity.HelpActivity;
import com.garvitro.aapi.activity.PrefActivity;
import com.garvitro.aapi.activity.PrefActivityV11;
import com.garvitro.aapi.activity.RestoreTask;
import com.garvitro.aapi.db.SQLs;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.db.mapper.DbMapper;
import com.garvitro.aapi.exception.FunctionalException;
import com.garvitro.aapi.model.Months;
import com.garvitro.aapi.model.TriggerType;
import com.garvitro.aapi.model.Weeks;
import com.garvitro.aapi.util.general.CommonUtils;
import com.garvitro.aapi.util.general.HttpUtils;
import com.garvitro.aapi.util.general.file.CSVWriter;
import com.garvitro.aapi.util.general.file.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AapiMoreFragment extends AbstractFragment implements View.OnClickListener{
	
	@Override
	protected int getResourceId() {
		return R.layout.aapi_more;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// getView() is non-null here because the base class inflates the layout in onCreateView,
		// which runs before this callback.
		super.onActivityCreated(savedInstanceState);
		getView().findViewById(R.id.btnSettings).setOnClickListener(this);
		
		getView().findViewById(R.id.btnFbImport).setOnClickListener(this);
		getView().findViewById(R.id.btnImport).setOnClickListener(this);
		getView().findViewById(R.id.btnImportCollection).setOnClickListener(this);
		getView().findViewById(R.id.btnExport).setOnClickListener(this);
		getView().findViewById(R.id.btnHelp).setOnClickListener(this);
		getView().findViewById(R.id.btnGroup).setOnClickListener(this);
		getView().findViewById(R.id.btnBackup).setOnClickListener(this);
		getView().findViewById(R.id.btnRestore).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every button shares this one listener, so the view id selects the action.
		switch (v.getId()) {
		case R.id.btnSettings:
			// Below Honeycomb this opens PrefActivityV11; on Honeycomb and later it opens
			// PrefActivity.
			Class c = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? PrefActivityV11.class : PrefActivity.class;
			Intent intent = new Intent(getActivity(), c);
			// Request code 1 has no branch in onActivityResult, so nothing happens when this
			// screen returns.
			startActivityForResult(intent, 1);
			break;
		case R.id.btnHelp:
			intent = new Intent(getActivity(), HelpActivity.class);
			startActivity(intent);
			break;
		case R.id.btnFbImport:
			// The network check runs before launch, so the friends screen is never opened offline;
			// the user gets a toast instead.
			if(!HttpUtils.isOnline(getActivity())){
				Toast.makeText(getActivity(), "No network connection", Toast.LENGTH_LONG).show();
			}else{
				intent = new Intent(getActivity(), FBFriendsActivity.class);
				startActivityForResult(intent, 5);
			}
			break;			
		case R.id.btnImport:
			// Events and SMS imports share one confirmation dialog; the ImportType passed here
			// decides which picker opens after the user presses Continue.
			preFilePicker(ImportType.EVENTS, "Import Events");			
			break;
		case R.id.btnExport:			
			// Export uses the pick-file-or-directory action, because exportSchedules accepts
			// either a target file or a folder.
			intent = new Intent(getActivity(), FilePickerActivity.class);
			intent.setAction("org.openintents.action.PICK_FILE_OR_DIR");
			intent.putExtra("org.openintents.extra.TITLE",
					"Select File or Directory to save file");
			startActivityForResult(intent, 4);
			break;
		case R.id.btnImportCollection:
			preFilePicker(ImportType.SMS, "Favourite SMS");			
			break;
		case R.id.btnGroup:
			intent = new Intent(getActivity(), GroupActivity.class);
			startActivity(intent);				
			break;
		case R.id.btnBackup:
			// The backup task receives the application directory from the app object.
			new BackUpTask(getAapiActivity(), getAapiActivity().getMyApp().getAppDir()).execute();
			break;
		case R.id.btnRestore:
			// Request code 6 restores the picked backup in onActivityResult.
			intent = new Intent(getActivity(), FilePickerActivity.class);
			intent.setAction("org.openintents.action.PICK_FILE");
			intent.putExtra("org.openintents.extra.FILTER", ".db");
			intent.putExtra("org.openintents.extra.TITLE", "Backup File");
			startActivityForResult(intent, 6);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Shows a confirmation dialog that lists the file format ImportAction expects for this type;
	 * only the Continue button opens a picker.
	 */
	private void preFilePicker(final ImportType type, String label){		
		CommonUtils.hideSoftKeyboard(getActivity());
		String[] format = ImportAction.getFileFormat(type);
		String msg = getActivity().getResources().getString(R.string.import_file);
		// The accepted format comes from ImportAction and is joined with " , " under the localized
		// intro text.
		msg += "\n" + CommonUtils.append(" , ", format);
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setTitle(getActivity().getResources().getString(R.string.str_import) + "  " +label)
				.setMessage(msg)
				.setCancelable(true)
				.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
						// SMS goes to the template picker (request code 2); every other type goes
						// to the schedule picker (request code 3).
						if(type == ImportType.SMS)
							openTemplateFilePicker();
						else
							openSchFilePicker();
					}
				}).create();

		alertDialog.show();		
	}
		
	
	/**
	 * Opens a .csv picker whose result arrives in onActivityResult with request code 2 and is
	 * imported as SMS templates.
	 */
	private void openTemplateFilePicker(){
		Intent intent = new Intent(getActivity(), FilePickerActivity.class);
		intent.setAction("org.openintents.action.PICK_FILE");
		intent.putExtra("org.openintents.extra.FILTER", ".csv");
		intent.putExtra("org.openintents.extra.TITLE", "SMS File");
		// Activity.RESULT_OK is an int = -1
		startActivityForResult(intent, 2);
	}
	/**
	 * Same as openTemplateFilePicker, except request code 3 leads to a schedule (EVENTS) import.
	 */
	private void openSchFilePicker(){
		Intent intent = new Intent(getActivity(), FilePickerActivity.class);
		intent.setAction("org.openintents.action.PICK_FILE");
		intent.putExtra("org.openintents.extra.FILTER", ".csv");
		intent.putExtra("org.openintents.extra.TITLE", "Schedule File");
		// Activity.RESULT_OK is an int = -1
		startActivityForResult(intent, 3);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers return a code other than RESULT_OK and are ignored, so data is only
		// read on success.
		if (resultCode == Activity.RESULT_OK) {
			// The branches are separate ifs rather than else-ifs, but the codes differ, so at most
			// one runs per result.
			if (requestCode == 2) {
				importFile(ImportType.SMS, data.getData());
			} if (requestCode == 3) {
				importFile(ImportType.EVENTS, data.getData());
			}if (requestCode == 4) {
				String path;
				// Turning the picked Uri into a file path can throw; any Throwable becomes a toast
				// and stops the export.
				try {
					path = FileHelper.getPath(getActivity(), data.getData());
				} catch (Throwable t) {
					Toast.makeText(getActivity(), "Fail to Read Directory " + t.getMessage(), Toast.LENGTH_LONG).show();
					return;
				}
				File source = new File(path);
				if(!source.exists()){
					Toast.makeText(getActivity(), "File not exists", Toast.LENGTH_LONG).show();					
				}else{
					exportSchedules(source);
				}
			}if (requestCode == 6) {
				// The picked .db file is turned into a File and handed both to the RestoreTask
				// constructor and to execute.
				File backup = new File(FileHelper.getPath(getActivity(), data.getData()));
				new RestoreTask(getAapiActivity(), backup).execute(backup);
			}
		}
	}

	
	
	/**
	 * Validates the target, settles the output file, proves it can be written, and only then
	 * starts the background ExportTask.
	 */
	private void exportSchedules(File location){
		if(location == null || !location.exists()){
			Toast.makeText(getActivity(), "Invalid File or Directory", Toast.LENGTH_LONG).show();
			return;
		}
		File outFile;
		// When a directory is picked, the output is the fixed name aapi_schedule.csv inside it;
		// when a file is picked, that file is overwritten.
		if(location.isDirectory()){
			outFile = new File(location, "aapi_schedule.csv");
		} else {
			outFile = location;
		}
		try{			
			// Opening and closing a stream creates or truncates the file now, on the UI thread, so
			// an unwritable target shows a toast before any task starts.
			FileOutputStream out = new FileOutputStream(outFile);
			out.close();
		}catch(Exception e){
			Toast.makeText(getActivity(), "Unable to create output file", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Task failures are logged through the app object and shown in a toast with the exception
		// message; success shows a toast only.
		new ExportTask(getAapiActivity(), new AbstractTask.Result<Boolean>() {
			@Override
			public void onException(Throwable t) {
		        getAapiActivity().getMyApp().log( "Fail to export!",t);
		        Toast.makeText(getActivity(), "Fail to export!" + " " + t.getMessage(), Toast.LENGTH_LONG).show();
				
			}
			@Override
			public void onComplete(Boolean success) {
		        Toast.makeText(getActivity(), "Export Suceed!", Toast.LENGTH_LONG).show();			
			}
		}).execute(outFile);
	}
	
	/**
	 * Resolves the picked Uri to a filesystem path, checks that the file exists, then hands off to
	 * the File overload.
	 */
	private void importFile(final ImportType type, Uri uri){
		String path;
		try {
			path = FileHelper.getPath(getActivity(), uri);
		} catch (Throwable t) {
			Toast.makeText(getActivity(), "Fail to Read File " + t.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		File source = new File(path);
		if(!source.exists()){
			Toast.makeText(getActivity(), "File not exists", Toast.LENGTH_LONG).show();
			return;
		}else {
			importFile(type, source);
		}
	}
	
	/**
	 * Checks the file format, sizes a cancelable progress dialog to the record count, and runs the
	 * import on a worker thread that dismisses the dialog when it ends.
	 */
	private void importFile(final ImportType type, final File file) {
		
		final ImportAction mAction = new ImportAction(getAapiActivity().getMyApp());
		int size = 0;
		try{
			// A FunctionalException here means the file failed the format check; the error dialog
			// shows and no thread starts.
			size = mAction.getSizeAndCheckFormat(type, file);
		} catch (FunctionalException ex) {
			DialogHelper.showError(getActivity(), "Invalid File", ex.getMessage());
			return;
		}
		final ProgressDialog progressBar = new ProgressDialog(getActivity());
		progressBar.setCancelable(true);
		progressBar.setCanceledOnTouchOutside(false);
		progressBar.setMessage("importing data....");
		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBar.setProgress(0);
		// The size from the format check becomes the progress maximum, so progress updates run
		// from 0 up to that count.
		progressBar.setMax(size);
		// The Handler is created here on the UI thread and passed to ImportAction together with
		// the dialog.
		final Handler progressBarHandler = new Handler();
		
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					switch (type) {
					case SMS:						
						// A successful SMS import shows no toast; only the EVENTS branch reports
						// success.
						mAction.importTemplates(file, progressBarHandler, progressBar);
						break;
					case EVENTS:
						mAction.importSchedules(file, progressBarHandler, progressBar);
						// Toasts and dialogs must be shown on the UI thread, so results from the
						// worker are posted back through runOnUiThread.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getActivity(), "Import Suceed", Toast.LENGTH_LONG).show();
							}
						});
						break;						
					default:
						break;
					}
				} catch (final FunctionalException ex) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {						
							DialogHelper.showError(getActivity(), "Import Fail", ex.getMessage());
						}
					});					
				}
				try {
					// The one-second pause keeps the finished progress bar visible before
					// dismissal; an interrupt during the pause is swallowed and dismissal still
					// happens.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				progressBar.dismiss();
			}
		});
		// Cancelling the dialog interrupts the worker only while it is still running.
		progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(t.isAlive())
					t.interrupt();
			}
		});
		progressBar.show();
		// The dialog is shown before the thread starts, so the worker's dismiss always finds it on
		// screen.
		t.start();
	}
	
	/**
	 * Background task that writes every row of the schedule export query as CSV to the file passed
	 * to execute.
	 */
	public static class ExportTask extends AbstractTask<File, Boolean>{

		public ExportTask(AbstractActivity fragment, Result<Boolean> result) {
			super(fragment, result);
		}

		@Override
		protected Boolean executeTask(DbInvoker service, File... params)
				throws FunctionalException {
			FileOutputStream out = null;
			String sql = SQLs.sel_sch_export;
			try{
				// Any failure while opening or writing is wrapped in a FunctionalException, which
				// the base task delivers to onException; the stream is closed either way.
				out = new FileOutputStream(params[0]);
				exportSch(service, sql, out);
			}catch(Exception e){
				throw new FunctionalException("Export Fail", e);
			}
			finally{
				FileHelper.closeFile(out);
			}
			return true;
		}		
		
		private void exportSch(DbInvoker dbService, String sql,  FileOutputStream out) throws Exception {
			Cursor rs = dbService.executeSelect(sql, new String[]{});
			CSVWriter writer = new CSVWriter(new PrintWriter(out));
			// The header array is written first and then reused as the row buffer;
			// fillSchStringArray overwrites all seven slots for each row, so no value carries over
			// from the previous row.
			String[] strs = new String[]{ "Name", "Phone", "Event", "Date", "Repeats", "time", "Message"};
			writer.writeNext(strs);
			try {
				while (rs.moveToNext()) {
					fillSchStringArray(rs, strs);
					writer.writeNext(strs);
				}
			} finally {
				// The cursor is closed even if a row fails; the writer is closed only after every
				// row has been written.
				rs.close();
			}
			writer.close();
		}

		/**
		 * Maps the query's eight columns onto the seven CSV columns: the trigger type (column 4)
		 * and the trigger list (column 5) merge into the one Repeats text.
		 */
		protected void fillSchStringArray(Cursor rs, String[] array) {
			String contact = rs.getString(0);
			String contactNo = rs.getString(1);
			String event = rs.getString(2);
			Date date = DbMapper.getDate(rs, 3);
			TriggerType type = TriggerType.getById(rs.getInt(4));
			String trigger = rs.getString(5);
			String repeats = getRepeatText(type, trigger, date);
			String time = CommonUtils.formatTime(DbMapper.getTime(rs, 6), "HH:mm");
			String message = rs.getString(7);
			
			array[0] = contact;
			array[1] = contactNo;
			array[2] = event;
			array[3] =  CommonUtils.formatDateForDisplay(date, "MM/dd/yyyy");
			array[4] =  repeats;
			array[5] = time;
			array[6] = message;
		}
		/**
		 * Turns a trigger type and its comma-separated id list into readable text; ONCE and any
		 * unmatched type give an empty string.
		 */
		private String getRepeatText(TriggerType type, String trigger, Date eventDate) {
			switch (type) {
			case ONCE:
				return "";
			case DAILY:
				return "Daily";
			case YRLY:
				if (eventDate == null)
					return "";
				Calendar cal = Calendar.getInstance();
				cal.setTime(eventDate);
				return "Yearly";
			case WEEKLY:
				String[] text = trigger.split(",");
				List<Weeks> weeks = new ArrayList<Weeks>();
				// Each flag starts true and turns false at the first distinct day that does not
				// fit it: weekDays drops on a weekend day, weekend drops on a weekday. Unknown ids
				// and repeated ids are skipped.
				boolean weekDays = true, weekend = true;
				for (String ss : text) {
					Weeks w = Weeks.getById(CommonUtils.toInt(ss));
					if (w != null && !weeks.contains(w)) {
						if(weekDays && !w.isWeekEnd())
							weekDays = true;
						else
							weekDays = false;
						if(weekend && !w.isWeekDay())
							weekend = true;
						else
							weekend = false;
						weeks.add(w);
					}
				}
				// Seven distinct days read as "Daily". Exactly two weekend days read as "Weekly
				// Weekends", and exactly five weekdays as "Weekly Weekdays".
				if (weeks.size() == 7)
					return "Daily";
				if(weekend && weeks.size() == 2)
					return "Weekly Weekends";
				if(weekDays && weeks.size() == 5)
					return "Weekly Weekdays";
				// Any other set gives "Weekly" followed by each day's short name in trigger order.
				StringBuilder sb = new StringBuilder();
				sb.append("Weekly");
				for (Weeks w : weeks) {
					sb.append(" ").append(w.getShort());
				}
				return sb.toString();
			case MONTHLY:
				text = trigger.split(",");
				List<Months> months = new ArrayList<Months>();
				cal = Calendar.getInstance();
				if (eventDate != null)
					cal.setTime(eventDate);
				// The day of the month comes from the event date, or from today when there is no
				// event date.
				int day = cal.get(Calendar.DAY_OF_MONTH);
				sb = new StringBuilder();
				for (String ss : text) {
					Months m = Months.getById(CommonUtils.toInt(ss));
					if (m != null && !months.contains(m)) {
						if (sb.length() > 0)
							sb.append(" ");
						sb.append(m.getShort());
						months.add(m);
					}
				}
				// If all 12 months are listed, the formatted day is joined straight onto
				// "Monthly"; otherwise the text is "Monthly " plus the short names of the listed
				// months, in trigger order.
				if (months.size() == 12)
					return  CommonUtils.formatDayOfMonth(day) + "Monthly" ;
				else
					return "Monthly " + sb.toString();
			default:
				;
			}
			return "";
		}		

	}	
	
}
