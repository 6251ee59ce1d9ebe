/*
 * Shows one stored SMS trigger, chosen by the triggerId argument, for viewing and editing: its
 * message text, due date and due time, with a template picker, send-now, save, delete and a link
 * to its schedule. The loaded trigger is the shared state: each picker, text watcher and activity
 * result writes into it, and updateView redraws the screen from it. Save and delete go through the
 * database service and SMSTrigger and then finish the host activity with RESULT_OK. A trigger
 * whose due date and time have passed is shown read-only, and its save action stays hidden. The
 * contact badge image is taken from the contacts provider, then from a cached Facebook image, then
 * from a default drawable.
 */
package com.garvitro.aapi.fragement;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.SMSTmplActivity;
import com.garvitro.aapi.activity.SMSTrigger;
import com.garvitro.aapi.activity.SchActivity;
import com.garvitro.aapi.model.ExecutionStatus;
import com.garvitro.aapi.model.Trigger;
import com.garvitro.aapi.util.general.CommonUtils;
import com.garvitro.aapi.util.general.file.FileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class TriggerEditFragment extends AbstractFragment implements View.OnClickListener
{
	/**
	 * Request code for the template picker; onActivityResult reads the "sms" extra only for this
	 * code.
	 */
	private static final int					SMS_ACTIVITY			= 1;

	/**
	 * Loaded in onActivityCreated and then read and changed by every handler, so it must be set
	 * before any click, menu or dialog callback runs.
	 */
	private Trigger								trigger;

	/**
	 * Single column, read by index 0 in fetchThumbnail.
	 */
	private static final String[]				PHOTO_BITMAP_PROJECTION	= new String[] {
			ContactsContract.CommonDataKinds.Photo.PHOTO													};
	/**
	 * PHOTO_ID is looked up by name in fetchThumbnailId, so the column order here does not matter.
	 */
	private static final String[]				PHOTO_ID_PROJECTION		= new String[] {
			ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_ID													};

	/**
	 * @see com.garvitro.aapi.fragement.AbstractFragment#getResourceId()
	 */
	@Override
	protected int getResourceId()
	{
		return R.layout.event_edit;
	}

	/**
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// A missing argument gives -1; when no trigger is found, the host activity is closed and
		// no view wiring happens.
		trigger=getDbService().findTriggerById(getArguments().getInt("triggerId", -1));
		if (trigger==null){
			getActivity().finish();
		}else{
			setHasOptionsMenu(true);
			updateView();
			final TextView txtLength=(TextView)getView().findViewById(R.id.txtLength);
			// The counter starts from the stored text; the watcher below keeps it current while
			// typing.
			txtLength.setText((trigger!=null && trigger.getSms()!=null?trigger.getSms().length():0)+" Char");
			((EditText)getView().findViewById(R.id.txtSMS)).addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					int len=0;
					if (s!=null){
						len=s.length();
					}
					txtLength.setText((len)+" Char");
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{}
				
				@Override
				public void afterTextChanged(Editable s)
				{
					// The typed text is kept in the trigger, so a date or time pick and Send now
					// use it.
					trigger.setSms(s.toString());
				}
			});
			
			getView().findViewById(R.id.btnFav).setOnClickListener(this);
			getView().findViewById(R.id.txtDate).setOnClickListener(this);
			getView().findViewById(R.id.txtTime).setOnClickListener(this);
			getView().findViewById(R.id.txtContact).setOnClickListener(this);
			getView().findViewById(R.id.txtEvent).setOnClickListener(this);
			//load contact image
			configureQuickContact();
			//disable control
			if (inPast(trigger.getDueOn(), trigger.getDueTime())){
				getView().findViewById(R.id.btnFav).setVisibility(View.GONE);
				getView().findViewById(R.id.txtDate).setEnabled(false);
				getView().findViewById(R.id.txtTime).setEnabled(false);
				getView().findViewById(R.id.txtSMS).setEnabled(false);
			}
		}
	}

	/**
	 * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result without data goes to super unchanged; only RESULT_OK results with data are
		// handled, and the keyboard is hidden first.
		if (data==null){
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		getAapiActivity().hideSoftKeyboard();
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode){
				case SMS_ACTIVITY:{
					String template = data.getStringExtra("sms");
					// The chosen template replaces the whole message, and updateView puts it into
					// the text field.
					trigger.setSms(template);
					updateView();
					break;
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Opens the SMS template picker
	 */
	private void onTemplateSelection()
	{
		Intent it = new Intent(getActivity(), SMSTmplActivity.class);
		startActivityForResult(it, SMS_ACTIVITY);
	}
	
	/**
	 * Opens the contact photo stream, preferring the high-resolution photo, and scales it for a 45
	 * by 45 badge. Any failure is logged and gives null, and the stream is closed in every case.
	 */
	public Bitmap getBitmap(Uri baseURI){
		Bitmap bitmap=null;
		if (baseURI!=null) {
			InputStream inputStream=null;
			try{
				inputStream= ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), baseURI,true);
				bitmap=decodeSampledBitmap(inputStream,45,45);
			}catch (Throwable t){
				getAapiActivity().getMyApp().log("Fail to load Image", t);
			}finally{
				FileHelper.closeFile(inputStream);
			}
		}
		return bitmap;
	}
	
	/**
	 * Decodes in two passes over one stream: a bounds-only pass that fills outWidth and outHeight,
	 * then a real decode using the sample size worked out from those bounds.
	 */
	public static Bitmap decodeSampledBitmap(InputStream is, int reqWidth,int reqHeight) throws IOException {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The bounds are read first, then the stream is rewound for the sampled decode.
		is = new BufferedInputStream(is);
		// The mark limit is Integer.MAX_VALUE, so reset works no matter how many bytes the bounds
		// pass reads.
		is.mark(Integer.MAX_VALUE);
		BitmapFactory.decodeStream(is,null,options);
		is.reset();
				options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
			return BitmapFactory.decodeStream(is,null,options);
	}
	
	/**
	 * Returns 1 when the image already fits; otherwise each ratio is rounded and the smaller one
	 * is kept. Example for a 180 wide, 90 high image and 45 by 45: height ratio 2, width ratio 4,
	 * result 2. For 50 by 40 both ratios round to 1, so no scaling is done.
	 */
	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
			if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float)height/(float)reqHeight);
			final int widthRatio = Math.round((float)width / (float)reqWidth);
				// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
			return inSampleSize;
	}
	
	/**
	 * @see com.actionbarsherlock.app.SherlockFragment#onCreateOptionsMenu(com.actionbarsherlock.view.Menu, com.actionbarsherlock.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.event_action, menu);
		getAapiActivity().getMyApp().hasTelephony();
		// The schedule shortcut is shown only when the trigger belongs to a schedule, and save
		// only when its due moment is still ahead.
		if (trigger!=null && trigger.getSchId()!=null){
			menu.findItem(R.id.action_sch).setVisible(true);
		}
		if (trigger!=null && !inPast(trigger.getDueOn(), trigger.getDueTime())){
			menu.findItem(R.id.action_save).setVisible(true);
		}
	}
	
	/**
	 * @see com.actionbarsherlock.app.SherlockFragment#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save:
				save();
				break;
			case R.id.action_delete:
				delete();
				break;
			case R.id.action_send:
				sendNow();
				break;
			case R.id.action_sch:
				// The editor activity is closed, and the schedule screen for this trigger's
				// schedule id is opened in its place.
				getActivity().finish();
				Intent intent=new Intent(getActivity(), SchActivity.class);
				intent.putExtra("schid", trigger.getSchId());
				startActivity(intent);
				break;
			default:{
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

	
	/**
	 * Returns true unless the due moment is ahead of now. A later due date is never past. The same
	 * date, which CommonUtils.compare reports as 0, falls back to comparing formatted time
	 * strings. An equal time counts as past, since only a strictly greater time string clears it.
	 */
	private boolean inPast(final Date d,final Date time){
		boolean inPast=true;
		final Calendar c=Calendar.getInstance();
		if (CommonUtils.compare(d, c.getTime())>=0){
			if (CommonUtils.compare(d, c.getTime())==0){
				inPast=(CommonUtils.formatTime(time).compareTo(CommonUtils.formatTime(c.getTime()))>0?false:true);
			}else{
				inPast=false;
			}
		}
		return inPast;
	}
	
	/**
	 * Method used to validate date, timing & body
	 * 
	 * @return boolean
	 */
	private boolean check()
	{
		final StringBuilder sb = new StringBuilder();
		// Both problems can build up in one message, so the user sees every reason in one error
		// dialog.
		if (StringUtils.isEmpty(trigger.getSms())){
			sb.append(getActivity().getResources().getString(R.string.missing_sms_body));
		}
		if (inPast(trigger.getDueOn(), trigger.getDueTime())){
			sb.append("Timing can not be in past");
		}
		
		final boolean isValid;
		if (sb.length() > 0){
			isValid = false;
			DialogHelper.showError(getActivity(), getActivity().getResources().getString(R.string.error),
					sb.toString());
		}else{
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Method used to save trigger
	 */
	private void save()
	{
		getAapiActivity().hideSoftKeyboard();
		// The text is read from the field again before validating, so save does not depend on the
		// watcher alone.
		trigger.setSms(CommonUtils.getString((EditText)getView().findViewById(R.id.txtSMS)));
		if (check()){
			Calendar cal=Calendar.getInstance();
			// A trigger due today or later is reset to drafted and its old error is cleared, so an
			// earlier sent or failed state does not carry over to the new run.
			if (CommonUtils.compare(trigger.getDueOn(), cal.getTime())>=0){
				trigger.setStatus(ExecutionStatus.D);
				trigger.setErrorMsg(null);
			}
			// The trigger is stored first, then the next alarm is registered, then the screen
			// closes with RESULT_OK.
			getDbService().insertUpdateTrigger(trigger);
			//register alarm
			new SMSTrigger(getAapiActivity().getMyApp()).registerNextAlarm();
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.msg_saved_sucessfully), Toast.LENGTH_SHORT).show();
			getAapiActivity().setResult(Activity.RESULT_OK);
			getAapiActivity().finish();
		}
	}

	/**
	 * Method used to update view
	 */
	private void updateView()
	{
		//contact
		final TextView txtContact = ((TextView)getView().findViewById(R.id.txtContact));
		//sms
		final TextView txtSms = ((TextView)getView().findViewById(R.id.txtSMS));
		//status
		final TextView txtStatus = ((TextView)getView().findViewById(R.id.txtStatus));
		
		txtContact.setText(trigger.getContact().getContactOrNumber());
		
		String status = "";
		// Statuses S and P both show as sent with their execution date and time; F shows the
		// stored error, with an empty string when none. Any other status shows an empty label, but
		// its color is still applied.
		switch (trigger.getStatus()){
			case D:
				status = "Drafted";
				break;
			case S:
			case P:
				status = "Sent-" + CommonUtils.toUserFriendlyDate(getActivity(), trigger.getExecutionDate(), trigger.getExecutionTime(), true);
				break;
			case F:
				status = "Fail-" + CommonUtils.emptyIfNull(trigger.getErrorMsg());
				break;
		}
		txtStatus.setText(status);
		txtStatus.setTextColor(trigger.getStatus().getColor());
		// Once the watcher is attached, this setText also fires afterTextChanged, which writes the
		// same text back into the trigger.
		txtSms.setText(trigger.getSms());
		((TextView)getView().findViewById(R.id.txtEvent)).setText(trigger.getEventName());
		((TextView)getView().findViewById(R.id.txtDate)).setText(CommonUtils.toUserFriendlyDate(getActivity(),trigger.getDueOn(),null,true));
		((TextView)getView().findViewById(R.id.txtTime)).setText(CommonUtils.formatTimeForDisplay(getActivity(),trigger.getDueTime()));
	}

	/**
	 * Method to select event due date
	 */
	private void onEventDateSelection()
	{
		final Calendar c = Calendar.getInstance();
		// The dialog opens on the current due date.
		c.setTime(trigger.getDueOn());
		final DatePickerDialog dlg = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Only year, month and day come from the picker; the other fields of the new due
				// date keep the current clock time, as the due time is stored separately.
				final Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				trigger.setDueOn(cal.getTime());
				updateView();
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dlg.setTitle(getActivity().getResources().getString(R.string.select_date));
		dlg.show();
	}

	/**
	 * Method to select event timing
	 */
	private void selectTiming()
	{
		final Calendar currentTime = Calendar.getInstance();
		if (trigger.getDueTime() != null){
			currentTime.setTime(trigger.getDueTime());
		}else{
			// With no due time yet, the dialog offers 9:00 on a 12-hour clock.
			currentTime.set(Calendar.HOUR_OF_DAY, 9);
			currentTime.set(Calendar.MINUTE, 0);
		}
		final String title = "Select Time"; 
		final TimePickerDialog dlg = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// The picked hour and minute are put on today's calendar; only the time of day is
				// used, as inPast compares formatted times.
				final Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal.set(Calendar.MINUTE, minute);
				trigger.setDueTime(cal.getTime());
				updateView();
			}
		}, currentTime.get(Calendar.HOUR_OF_DAY), currentTime.get(Calendar.MINUTE), false);
		dlg.setTitle(title);
		dlg.show();
	}

	/**
	 * Method used to display selected contact photo or default image
	 */
	private void configureQuickContact()
	{
		// A badge is set up only for a contact with a positive phone id; otherwise the layout's
		// badge is left as it is.
		if (trigger.getContact().getPhoneId() != null && trigger.getContact().getPhoneId() > 0 ){
			final QuickContactBadge badge = (QuickContactBadge) getView().findViewById(R.id.quickcontact);
			badge.setMode(ContactsContract.QuickContact.MODE_SMALL);
			badge.assignContactFromPhone(trigger.getContact().getContactNo(), true);
			addThumbnail(badge,trigger.getContact().getContactNo(),trigger.getContact().getPhoneId());
		}
	}
	
	public void addThumbnail(QuickContactBadge badge,String phoneNumber,Integer phoneId)
	{
		Integer thumbnailId = fetchThumbnailId(phoneNumber);
		if (thumbnailId != null) {
			final Bitmap thumbnail = fetchThumbnail(thumbnailId);
			if (thumbnail != null) {
				badge.setImageBitmap(thumbnail);
				return; 
			}
		}
		//check fb contacts
		if (!TextUtils.isEmpty(trigger.getContact().getFbId())) {
			try {
				File imageDir = new File(getActivity().getCacheDir(), "images");
				File image = new File(imageDir,trigger.getContact().getFbId()+ ".png");
				if (image != null && image.exists()) {
					badge.setImageURI(Uri.fromFile(image));
					return;
				}
			}catch (Exception ex){ex.printStackTrace();}
		}
		//set default
		badge.setImageResource(R.drawable.com_facebook_profile_default_icon);
	}
	
	private Integer fetchThumbnailId(String phoneNumber){
		// Matches the number with the phone filter URI; when several contacts match, the one whose
		// display name sorts first alphabetically is used.
		final Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		final Cursor cursor = getActivity().getContentResolver().query(uri, PHOTO_ID_PROJECTION, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		Integer thumbnailId = null;
		try {
			// No match leaves the id null, so addThumbnail goes on to its fallbacks.
			if (cursor.moveToFirst()) {
				final int thumbnailIdIndex = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);
				thumbnailId = cursor.getInt(thumbnailIdIndex);
			}
		} finally {
			cursor.close();
		}
		return thumbnailId;
	}

	/**
	 * @param thumbnailId
	 *            the row id of the thumbnail
	 * @return the thumbnail Bitmap
	 */
	final Bitmap fetchThumbnail(final int thumbnailId){
		// Reads the photo blob from the Data row with that id; a missing row or null blob gives
		// null.
		final Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, thumbnailId);
		Bitmap thumbnail = null;
		final Cursor cursor = getActivity().getContentResolver().query(uri, PHOTO_BITMAP_PROJECTION, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				final byte[] thumbnailBytes = cursor.getBlob(0);
				if (thumbnailBytes != null) {
					thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
				}
			}
		}
		finally {
			cursor.close();
		}
		return thumbnail;
	}
	

	/**
	 * Method used to send SMS instantly
	 */
	private void sendNow()
	{
		final StringBuilder sb = new StringBuilder();
		// Only the message body is checked here; unlike check(), send-now does not reject a due
		// time in the past.
		if (StringUtils.isEmpty(trigger.getSms())){
			sb.append(getActivity().getResources().getString(R.string.missing_sms_body));
		}
		if (sb.length() > 0){
			DialogHelper.showError(getActivity(), getActivity().getResources().getString(R.string.error),
					sb.toString());
		}else{
			// An already sent trigger asks for a resend confirmation; any other status asks to
			// send to the contact's name or number. In both dialogs only the positive button
			// sends.
			if (ExecutionStatus.S.equals(trigger.getStatus())){
				DialogHelper.showConfirm(getActivity(), getActivity().getResources().getString(R.string.resend), 
					getActivity().getResources().getString(R.string.message_already_sent_resend),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									sendMsg();
									break;
								}
							}
						}
					});
			}else{
				DialogHelper.showConfirm(getActivity(), getActivity().getResources().getString(R.string.send_message), 
						getActivity().getResources().getString(R.string.send_message_to) + " " + trigger.getContact().getContactOrNumber(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										sendMsg();
										break;
									}
								}
							}
						});
			}
		}
	}

	/**
	 * Method used to send message instantly
	 */
	private void sendMsg()
	{
		// The trigger is stored before sending, so edits are kept even when no network is found
		// and the screen stays open.
		getDbService().insertUpdateTrigger(trigger);
		final SMSTrigger mgr = new SMSTrigger(getAapiActivity().getMyApp());
		if (mgr.isNetworkAvailable()){
			// Sends just this one trigger; the screen closes with RESULT_OK only on this path.
			mgr.executeTriggers(Arrays.asList(trigger), false, true);
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.msg_send), Toast.LENGTH_SHORT).show();
			getAapiActivity().setResult(Activity.RESULT_OK);
			getAapiActivity().finish();
		}else{
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_network_found), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Method used to delete selected trigger
	 */
	private void delete()
	{
		// Deletion happens only after the positive button of the confirmation dialog.
		DialogHelper.showConfirm(getActivity(), getActivity().getResources().getString(R.string.confirm_delete), getActivity().getResources().getString(R.string.remove_message), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								deleteTrigger(trigger.getId());
								break;
							}
						}
					}
				});
	}
	
	/**
	 * Method used to delete trigger for given id
	 * @param triggerId
	 */
	private void deleteTrigger(final Integer triggerId){
		// Removal goes through SMSTrigger instead of the database service directly; the screen
		// then closes with RESULT_OK.
		new SMSTrigger(getAapiActivity().getMyApp()).removeTrigger(triggerId);
		Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.event_removed), Toast.LENGTH_SHORT).show();
		getAapiActivity().setResult(Activity.RESULT_OK);
		getAapiActivity().finish();
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v){
		switch (v.getId()){
			case R.id.txtContact:
			case R.id.txtEvent:{
				// Tapping the contact or event text acts as a tap on the badge, which opens the
				// quick contact view for the trigger's number.
				final QuickContactBadge quickContact = (QuickContactBadge)getView().findViewById(R.id.quickcontact);
				quickContact.performClick();
				break;
			}
			case R.id.btnFav:{
				onTemplateSelection();
				break;
			}
			case R.id.txtDate:{
				onEventDateSelection();
				break;
			}
			case R.id.txtTime:{
				selectTiming();
				break;
			}
		}
	}
}
