/*
 * Edits one SMS schedule (Sch) held in the schedule field, which it either loads by id or builds
 * from the fragment arguments. It writes the schedule into the views through bindView and fills
 * missing fields with a guided chain of pickers. In that chain, nextAction finds the next empty
 * field, each picker writes its value into the schedule and then calls nextAction again, and
 * checkCompleteness ends the chain with a save prompt. Saving reads the message and contacts back
 * from the views, checks every required field, stores the schedule, computes its send triggers and
 * finishes the activity with the uid and schid as result. The flags changed, reminderShown and
 * orgMSg are shared between the callbacks and decide whether to ask about saving, whether to offer
 * the reminder picker and whether to store the message as a favourite.
 */
package com.garvitro.aapi.fragement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.ContactActivity;
import com.garvitro.aapi.activity.SMSTmplActivity;
import com.garvitro.aapi.activity.SMSTrigger;
import com.garvitro.aapi.activity.SendSMSService;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.SQLs;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.model.Event;
import com.garvitro.aapi.model.ExecutionStatus;
import com.garvitro.aapi.model.Months;
import com.garvitro.aapi.model.Sch;
import com.garvitro.aapi.model.SmsTmpl;
import com.garvitro.aapi.model.TriggerType;
import com.garvitro.aapi.model.Weeks;
import com.garvitro.aapi.util.general.CommonUtils;
import com.garvitro.widget.ContactAutoComplete;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Serves as its own click listener for the field views, as the SMS field's text watcher, as the
 * receiver of the contact widget's selection callback and as a listener for messages sent by other
 * fragments.
 */
public class EventFragment extends AbstractFragment implements
		View.OnClickListener, AbstractFragment.MsgListner, TextWatcher, ContactAutoComplete.CallBack {
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell the contact
	 * picker's result from the template picker's result.
	 */
	private static final int	CONTACT_ACTIVITY		= 1;
	private static final int	SMS_ACTIVITY		= 2;
	/**
	 * Step codes for nextAction, listed in the order the guided flow walks them; any value above
	 * REMINDER wraps back to SMS.
	 */
	private static final int	SMS					= 0;
	private static final int	CONTACT				= 1;
	private static final int	DATE				= 2;
	private static final int	TIME				= 3;
	private static final int	REPEAT				= 4;
	private static final int	EVENT				= 5;
	private static final int	REMINDER			= 6;
	/**
	 * The schedule being edited; every picker writes into it and bindView reads from it.
	 */
	private Sch					schedule;
	ContactListAdapter			contactAdapter;
	/**
	 * Once true, nextAction stops offering the reminder picker; it is set by a "noReminder"
	 * argument or when the user picks a reminder.
	 */
	private boolean				reminderShown		= false;
	/**
	 * Set by any field click or SMS edit; closeOnBack asks about saving only when this is true.
	 */
	private boolean				changed				= false;
	private final boolean		autoSendAsked		= false;
	TextView						lblCharCount;
	EditText						txtSMS;
	/**
	 * Read from a preference; when true the manual add-to-favourites button is hidden and
	 * createUpdateSch stores the message as a template.
	 */
	private boolean				autoSaveFav;
	private ContactAutoComplete	txtContacts;
	/**
	 * Message text as first bound or as picked from templates; saveTemplate compares against it so
	 * an unchanged message is not stored again.
	 */
	private String				orgMSg				= null;

	@Override
	protected int getResourceId() {
		return R.layout.event;
	}

	/**
	 * Fills a new schedule from the launch arguments, where missing int keys fall back to -1 and
	 * count as absent. A non-empty event name is also written to the database as an Event, so it
	 * appears later in the event label list.
	 */
	private void fillWithBundle(Sch sch, Bundle args) {
		int schId = args.getInt("schid", -1);
		sch.setUid(args.getString("uid"));
		if (args.containsKey("noReminder"))
			reminderShown = true;
		sch.setId(schId);
		// Only a non-negative trgTypeId sets the repeat type; a missing key leaves the type null,
		// so the guided flow will ask for it.
		int repeat = args.getInt("trgTypeId", -1);
		if (repeat >= 0)
			sch.setType(TriggerType.getById(repeat));
		String eventName = args.getString("eventName");
		if (!TextUtils.isEmpty(eventName)) {
			Event e = new Event();
			e.setName(eventName);
			getDbService().insertUpdateEvent(e);
			sch.setEventName(eventName);
		}
		sch.setEventDate(CommonUtils.toDate(args.getString("date")));
		sch.setTime1(CommonUtils.toTime(args.getString("time1")));
		sch.setTmpl(args.getString("sms"));
		// A reminder of 0 or a missing key leaves the schedule's reminder as it is.
		int reminder = args.getInt("reminder", -1);
		if (reminder > 0)
			sch.setReminder(reminder);
		// The int is boxed, so it is never null here; only a positive id is looked up and added.
		Integer contactId = args.getInt("contactid", -1);
		if (contactId != null && contactId > 0) {
			Contact contact = getDbService().findContactById(contactId);
			sch.addContact(contact);
		}
	}

	@Override
	public void onContactSelect(Contact c, Set<Contact> selectedContacts) {
		getSchedule().setContacts(selectedContacts);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// With setRetainInstance(true) the field survives activity re-creation, so a schedule
			// that is already being edited is not reloaded or reset here.
			if (getSchedule() == null) {
				Bundle args = getArguments();
				int schId = args.getInt("schid", -1);
				// A positive schid loads the stored schedule; otherwise a blank one is filled from
				// the arguments. If the lookup finds nothing, the check below falls back to a
				// blank schedule.
				if (schId > 0)
					setSchedule(getDbService().findSchById(schId));
				else {
					setSchedule(new Sch());
					fillWithBundle(getSchedule(), args);
				}
				if (getSchedule() == null)
					setSchedule(new Sch());
			}
			autoSaveFav = CommonUtils.getBooleanPreference(getActivity(),
					R.string.PREF_AUTO_SAVE_FAV);
			getView().findViewById(R.id.btnContactSearch).setOnClickListener(
					this);
			getView().findViewById(R.id.txtRepeat).setOnClickListener(this);
			getView().findViewById(R.id.txtTime).setOnClickListener(this);
			getView().findViewById(R.id.txtEventName).setOnClickListener(this);
			getView().findViewById(R.id.btnFav).setOnClickListener(this);
			getView().findViewById(R.id.btnFavAdd).setOnClickListener(this);
			getView().findViewById(R.id.txtDate).setOnClickListener(this);
			getView().findViewById(R.id.txtReminder).setOnClickListener(this);
			txtContacts = ((ContactAutoComplete) getView().findViewById(
					R.id.txtContact));
			txtContacts.setContactSelectListner(this);
			// Contact suggestions come from the SQLs.sel_contact query; the converter below builds
			// the inserted text from columns 1 and 2 of the cursor row, with " - " as separator.
			SearchAdapter.SqlParam sqlParam = new SearchAdapter.SqlParam(SQLs.sel_contact, "  ",
					"display_name");
			contactAdapter = new ContactListAdapter(getAapiActivity(),
					android.R.layout.simple_dropdown_item_1line, null,
					new String[] { "_id" }, new int[] { android.R.id.text1 },
					sqlParam);
			contactAdapter
					.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
						@Override
						public CharSequence convertToString(Cursor rs) {
							return CommonUtils.append(" - ",
									new String[] { rs.getString(1),
											rs.getString(2) });
						}
					});
			txtContacts.setAdapter(contactAdapter);
			// The comma tokenizer makes completion apply to each comma-separated part, so several
			// contacts can be typed into one field.
			txtContacts.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
			txtContacts
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {

							Cursor selectedItem = (Cursor) parent
									.getSelectedItem();
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});

			lblCharCount = (TextView) getView().findViewById(R.id.lblCharCount);
			txtSMS = (EditText) getView().findViewById(R.id.txtSMS);
			// Manual adding to favourites is pointless when every saved message is stored
			// automatically, so the button is hidden in that case.
			if (autoSaveFav)
				getView().findViewById(R.id.btnFavAdd).setVisibility(View.GONE);
			else
				getView().findViewById(R.id.btnFavAdd).setVisibility(
						View.VISIBLE);
			setHasOptionsMenu(true);
			// bindView runs before the text watcher is attached, so filling txtSMS here does not
			// mark the schedule as changed. Later bindView calls do fire the watcher.
			bindView();
			orgMSg = getSchedule().getTmpl();
			((EditText) getView().findViewById(R.id.txtSMS))
					.addTextChangedListener(this);
			// A "contact" argument whose name is already stored is added directly; an unknown name
			// opens the contact screen with that name filled in.
			String contactName = getArguments().getString("contact");
			if (!TextUtils.isEmpty(contactName)) {
				Contact c = getDbService().findContactByName(contactName);
				if (c != null)
					getSchedule().addContact(c);
				else
					addEditContact(contactName);
			}
	}

	/**
	 * Returns true when the caller may close at once. If there are edits and at least contacts or
	 * a message, it shows a save prompt and returns false; No then finishes the activity and Yes
	 * runs save, which finishes only if checks pass.
	 */
	public boolean closeOnBack() {
		boolean result = true;
		if (changed) {
			Sch sch = getSchedule();
			boolean flag = !sch.getContacts().isEmpty()
					|| !TextUtils.isEmpty(sch.getTmpl());
			if (flag) {
				DialogHelper.showConfirm(getActivity(), null, "Save Schedule ?",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									getActivity().finish();
									break;
								case DialogInterface.BUTTON_POSITIVE:
									save();
									break;
								}

							}
						});
				result = false;
			}
		}
		return result;
	}

	/**
	 * Shows a time picker set to the given time or to now. For the first time of a DAILY or WEEKLY
	 * schedule it chains a second picker for time2, set to the chosen time1; otherwise the flow
	 * moves on to REPEAT.
	 */
	private void selectTiming(Date time, final boolean time1) {
		Calendar currentTime = Calendar.getInstance();
		if (time != null)
			currentTime.setTime(time);
		String s = time1 ? "Select Time" : "Select Time2 for random timing ";
		TimePickerDialog dlg = new TimePickerDialog(getActivity(),
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// A fresh Calendar carries today's date; only hour and minute are taken
						// from the picker.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
						cal.set(Calendar.MINUTE, minute);
						if (time1) {
							getSchedule().setTime1(cal.getTime());
							if (TriggerType.DAILY.equals(getSchedule()
									.getType())
									|| TriggerType.WEEKLY.equals(getSchedule()
											.getType()))
								selectTiming(cal.getTime(), false);
							else {
								bindView();
								nextAction(EventFragment.REPEAT);
							}
						} else {
							getSchedule().setTime2(cal.getTime());
							bindView();
							nextAction(EventFragment.REPEAT);
						}
					}
				}, currentTime.get(Calendar.HOUR_OF_DAY),
				currentTime.get(Calendar.MINUTE), false);
		dlg.setTitle(s);
		dlg.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and so the schedule being edited, when the activity is re-created,
		// for example on rotation.
		setRetainInstance(true);
	}

	private void removeEvent() {
		DialogHelper.showConfirm(getActivity(),
				getActivity().getResources().getString(R.string.remove_schedule),
				getActivity().getResources().getString(
						R.string.remove_schedule_and_all_pending_events_of_this_schedule),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							deleteSchedule(getSchedule().getId());
							break;
						}
					}
				});
	}

	/**
	 * Removes the schedule's triggers through SMSTrigger before the schedule row is deleted, then
	 * confirms with a toast and closes the activity.
	 */
	private void deleteSchedule(Integer schId) {
		new SMSTrigger(getAapiActivity().getMyApp()).removeTriggers(schId);
		getDbService().deleteSchedule(getSchedule().getId());
		Toast.makeText(getActivity(),
				getActivity().getResources().getString(R.string.schedule_removed),
				Toast.LENGTH_SHORT).show();
		getAapiActivity().finish();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.sch_mgt_action, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// A schedule that was never saved (id null or not positive) has nothing to delete, so the
		// delete action is removed.
		if (schedule.getId() == null || schedule.getId() <= 0)
			menu.removeItem(R.id.action_delete);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_save:
			save();
			break;
		case R.id.action_delete:
			if (getSchedule().getId() == null || getSchedule().getId() > 0)
				removeEvent();
			break;
		case R.id.action_send:
			sendNow();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Date picker set to the current event date or today. The picked date keeps the current time
	 * of day from the fresh Calendar. Calling nextAction(DATE) with the date now set falls through
	 * to TIME, so the time picker opens next if time1 is empty.
	 */
	private void onEventDateSelection() {
		Calendar c = Calendar.getInstance();
		if (getSchedule().getEventDate() != null)
			c.setTime(getSchedule().getEventDate());
		DatePickerDialog dlg = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(
							DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						getSchedule().setEventDate(cal.getTime());
						bindView();
						nextAction(EventFragment.DATE);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DATE));
		dlg.setTitle(getActivity().getResources().getString(
				R.string.select_date));
		dlg.show();
	}

	/**
	 * Picks the repeat-until date, set to the current stop date or today, and then resumes the
	 * flow at the EVENT step.
	 */
	private void onStopDateSelection() {
		Calendar c = Calendar.getInstance();
		if (getSchedule().getStopDate() != null)
			c.setTime(getSchedule().getStopDate());
		DatePickerDialog dlg = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(
							DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						getSchedule().setStopDate(cal.getTime());
						bindView();
						nextAction(EVENT);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DATE));
		dlg.setTitle("Repeat Until");
		dlg.show();
	}

	/**
	 * Sends the ids of contacts already stored (id > 0) so the contact screen can pre-select them.
	 * Typed contacts without an id are not sent. The result comes back to onActivityResult as
	 * CONTACT_ACTIVITY.
	 */
	private void addEditContact(String contactName) {
		Intent intent = new Intent(getActivity(), ContactActivity.class);
		ArrayList<Integer> lst = new ArrayList<Integer>();
		for (Contact c : getSchedule().getContacts()) {
			if (c.getId() != null && c.getId() > 0)
				lst.add(c.getId());
		}
		intent.putIntegerArrayListExtra("contactids", lst);
		intent.putExtra("contact", contactName);
		startActivityForResult(intent, CONTACT_ACTIVITY);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The keyboard is hidden even when the picker was cancelled; a result other than OK
		// changes nothing.
		getAapiActivity().hideSoftKeyboard();
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
		case CONTACT_ACTIVITY: {
			// Loads the returned ids and drops any contact that is also a member of a selected
			// group, so that person is reached only through the group. Example: ids 10 (a group
			// holding 11), 11 and 12 leave contacts 10 and 12.
			List<Integer> lst = data.getIntegerArrayListExtra("contactids");
			List<Contact> contacts = getDbService().findContactByIds(lst);
			List<Integer> grContacts = new ArrayList<Integer>();
			for (Contact c : contacts) {
				if (c.isGroup())
					grContacts.addAll(getDbService().findContactIdsByGroupId(
							c.getId()));
			}
			for (Iterator<Contact> iter = contacts.iterator(); iter.hasNext();) {
				Contact c = iter.next();
				if (grContacts.contains(c.getId()))
					iter.remove();
			}
			// The schedule's own contact collection is cleared and refilled, then the flow resumes
			// at SMS.
			schedule.getContacts().clear();
			schedule.getContacts().addAll(contacts);
			bindView();
			nextAction(SMS);
			break;
		}
		case SMS_ACTIVITY:
			String template = data.getStringExtra("sms");
			// A template picked from the list also becomes orgMSg, so auto-save does not store it
			// back unchanged.
			orgMSg = template;
			getSchedule().setTmpl(template);
			bindView();
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs only for a schedule not yet saved (id null or not positive); when an existing schedule
	 * is edited, nothing happens. Starting at step next, each filled step falls through and the
	 * first empty one stops. A text field gets focus and a picker field is clicked. Example:
	 * nextAction(DATE) with a date set and time1 null clicks txtTime. With nothing empty it calls
	 * checkCompleteness(false).
	 */
	private void nextAction(int next) {
		if (getSchedule().getId() == null || getSchedule().getId() <= 0) {
			// A value such as REMINDER + 1 = 7 wraps to SMS. A value of -1 matches no case, so
			// nextAction stays -1 and checkCompleteness runs at once.
			next = (next > REMINDER) ? 0 : next;
			int nextAction = -1;
			boolean isTextView = false;
			Sch sch = getSchedule();
			// each step falls through to the next one when already filled in
			switch (next) {
			case SMS: {
				if (TextUtils.isEmpty(sch.getTmpl())) {
					nextAction = R.id.txtSMS;
					isTextView = true;
					break;
				}
			}
			case CONTACT: {
				if (sch.getContacts().isEmpty()) {
					nextAction = R.id.txtContact;
					isTextView = true;
					break;
				}
			}
			case DATE: {
				if (sch.getEventDate() == null) {
					nextAction = R.id.txtDate;
					break;
				}
			}
			case TIME: {
				if (sch.getTime1() == null) {
					nextAction = R.id.txtTime;
					break;
				} else {
					// A DAILY or WEEKLY schedule with time1 but no time2 opens the second time
					// picker directly and returns; that picker resumes the flow at REPEAT.
					if (TriggerType.DAILY.equals(sch.getType())
							|| TriggerType.WEEKLY.equals(sch.getType())) {
						if (sch.getTime2() == null) {
							selectTiming(null, false);
							return;
						}
					}
				}
			}
			case REPEAT: {
				if (sch.getType() == null) {
					nextAction = R.id.txtRepeat;
					break;
				}
			}
			case EVENT: {
				if (TextUtils.isEmpty(sch.getEventName())) {
					nextAction = R.id.txtEventName;
					break;
				}
			}
			// The reminder picker is offered at most once, only for MONTHLY, YRLY or ONCE, and
			// only when the event is more than 30 whole days away. For example, a date 45 days
			// ahead gives 44 or 45 and opens txtReminder. This is the last case, so control leaves
			// the switch here.
			case REMINDER: {
				if (!reminderShown) {
					if ((TriggerType.MONTHLY.equals(sch.getType())
							|| TriggerType.YRLY.equals(sch.getType()) || TriggerType.ONCE
								.equals(sch.getType()))
							&& sch.getEventDate() != null)
						if (diffInDays(sch.getEventDate()) > 30)
							nextAction = R.id.txtReminder;
				}
			}
			}
			if (nextAction == -1)
				checkCompleteness(false);
			else {
				if (isTextView)
					getView().findViewById(nextAction).requestFocus();
				else
					getView().findViewById(nextAction).performClick();
			}
		}
	}

	/**
	 * Whole days from now until the date, cut down by integer division; a date in the past gives
	 * 0. Example: 36 hours ahead is 129600000 ms, and divided by 86400000 ms that gives 1.
	 */
	private long diffInDays(Date other) {
		Calendar today = Calendar.getInstance();
		Calendar cal = (Calendar) today.clone();
		cal.setTime(other);
		long diff = cal.getTimeInMillis() - today.getTimeInMillis();
		return diff > 0 ? diff / (1000 * 60 * 60 * 24) : 0;
	}

	@SuppressLint("NewApi")
	private void calculateTriggers(Sch sch) {
		// More than five contacts are handled by TriggerCalc off the UI thread. executeOnExecutor
		// exists only from Honeycomb on, so older versions use execute. Five or fewer contacts are
		// computed directly through SendSMSService.
		if (sch.getContacts().size() > 5) {
			TriggerCalc t = new TriggerCalc(getAapiActivity().getMyApp());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new Integer[] { sch.getId() });
			else
				t.execute(sch.getId());
		} else
			SendSMSService.calculateTriggers(getAapiActivity().getMyApp(),
					sch.getId());
	}

	/**
	 * Checks the fields in a fixed order: contacts, date, time1, time2 for DAILY or WEEKLY, and
	 * the trigger for MONTHLY or WEEKLY. Each gap sends the user to its picker. When those are
	 * complete, a missing stop date for a repeating type opens its picker without returning, and
	 * the checks below still run. Then the event name and message are checked, and finally the
	 * user is asked to save, or save runs directly when saveAction is true.
	 */
	private void checkCompleteness(boolean saveAction) {

		Sch sch = getSchedule();
		if (sch.getContacts().isEmpty())
			nextAction(CONTACT);
		else if (sch.getEventDate() == null)
			nextAction(DATE);
		else if (sch.getTime1() == null)
			nextAction(TIME);
		else if (((TriggerType.DAILY.equals(sch.getType()) || TriggerType.WEEKLY
				.equals(sch.getType())) && sch.getTime2() == null))
			nextAction(TIME);
		else if (TriggerType.MONTHLY.equals(sch.getType())
				&& TextUtils.isEmpty(sch.getTrigger())) {
			openMonthsSelection(sch.getTrigger());
		} else if (TriggerType.WEEKLY.equals(sch.getType())
				&& TextUtils.isEmpty(sch.getTrigger())) {
			openWeekSelection(getSchedule().getTrigger());
		} else {
			if ((TriggerType.DAILY.equals(sch.getType())
					|| TriggerType.WEEKLY.equals(sch.getType()) || TriggerType.MONTHLY
						.equals(sch.getType()))
					&& sch.getStopDate() == null) {
				onStopDateSelection();
			}
			if (StringUtils.isEmpty(sch.getEventName()))
				nextAction(EVENT);
			else if (StringUtils.isEmpty(sch.getTmpl()))
				nextAction(SMS);
			else if (!saveAction)
				DialogHelper.showConfirm(getActivity(), null, "Save Schedule ?",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									save();
									break;

								}
							}
						});
			else
				save();
		}
	}

	/**
	 * When the type changes, the old trigger string is cleared, since weekday and month index
	 * lists do not carry over between types. WEEKLY and MONTHLY open their multi-choice lists,
	 * DAILY goes straight to the stop date, and any other type resumes the flow at EVENT.
	 */
	private void onRepeatSelection(TriggerType repeats) {
		if (getSchedule().getType() != null
				&& !getSchedule().getType().equals(repeats))
			getSchedule().setTrigger("");
		getSchedule().setType(repeats);
		if (TriggerType.WEEKLY.equals(repeats))
			openWeekSelection(getSchedule().getTrigger());
		else if (TriggerType.MONTHLY.equals(repeats))
			openMonthsSelection(getSchedule().getTrigger());
		else if (TriggerType.DAILY.equals(repeats)) {
			bindView();
			onStopDateSelection();
		} else {
			bindView();
			nextAction(EVENT);
		}
	}

	/**
	 * The trigger is a comma-separated list of Weeks indexes. Matching items start checked, and
	 * the checked array is shared between the item listener and the Done handler. On Done the
	 * string is rebuilt in list order from the checked items, for example the days with indexes 2
	 * and 4 give "2,4", and the stop-date picker follows.
	 */
	private void openWeekSelection(String trigger) {
		final List<Weeks> data = Arrays.asList(Weeks.values());
		Collections.sort(data);
		final boolean[] checked = new boolean[data.size()];
		String labels[] = new String[data.size()];
		List<Integer> selected = new ArrayList<Integer>();
		// An empty trigger leaves every item unchecked.
		if (!TextUtils.isEmpty(trigger)) {
			String tokens[] = trigger.split(",");
			for (int i = 0; i < tokens.length; i++)
				selected.add(CommonUtils.toInt(tokens[i]));
		}
		String every = getActivity().getResources().getString(R.string.every);
		for (int i = 0; i < data.size(); i++) {
			labels[i] = every + " " + data.get(i).getLong();
			if (selected.contains(data.get(i).getIndex()))
				checked[i] = true;
		}
		DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < checked.length; i++) {
						if (checked[i]) {
							if (sb.length() > 0)
								sb.append(",");
							sb.append(data.get(i).getIndex());
						}
					}
					getSchedule().setTrigger(sb.toString());
					bindView();
					onStopDateSelection();
					break;
				}
				}

			}
		};
		AlertDialog dlg = new AlertDialog.Builder(getActivity())
				.setMultiChoiceItems(labels, checked,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								checked[which] = isChecked;
							}
						}).setPositiveButton("Done", action).create();
		dlg.show();
	}

	/**
	 * Same flow as openWeekSelection, but over Months: comma-separated month indexes are
	 * pre-checked, rebuilt on Done and followed by the stop-date picker.
	 */
	private void openMonthsSelection(String trigger) {
		final List<Months> data = Arrays.asList(Months.values());
		Collections.sort(data);
		final boolean[] checked = new boolean[data.size()];
		String labels[] = new String[data.size()];
		List<Integer> selected = new ArrayList<Integer>();
		if (!TextUtils.isEmpty(trigger)) {
			String tokens[] = trigger.split(",");
			for (int i = 0; i < tokens.length; i++)
				selected.add(CommonUtils.toInt(tokens[i]));
		}
		String every = getActivity().getResources().getString(R.string.every);
		for (int i = 0; i < data.size(); i++) {
			labels[i] = every + " " + data.get(i).getLong();
			if (selected.contains(data.get(i).getIndex()))
				checked[i] = true;
		}
		DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < checked.length; i++) {
						if (checked[i]) {
							if (sb.length() > 0)
								sb.append(",");
							sb.append(data.get(i).getIndex());
						}
					}
					getSchedule().setTrigger(sb.toString());
					bindView();
					onStopDateSelection();
					break;
				}
				}

			}
		};
		AlertDialog dlg = new AlertDialog.Builder(getActivity())
				.setMultiChoiceItems(labels, checked,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								checked[which] = isChecked;
							}
						}).setPositiveButton("Done", action).create();
		dlg.show();
	}

	private void removeTriggers(Integer schId) {
		// Deletes this schedule's triggers that have status ExecutionStatus.D through the database
		// service.
		getDbService().deleteTriggers(schId, ExecutionStatus.D);
	}

	/**
	 * Formats time1 as "HH:mm" and adds " - " and time2 when time2 formats to a non-empty value
	 * that differs. Example: 09:00 and 17:30 give "09:00 - 17:30", equal times give "09:00", and a
	 * null time1 gives "".
	 */
	public static String getTimeText(Context context, Date time1, Date time2) {
		String t1 = "";
		if (time1 == null)
			t1 = "";
		else {
			t1 = CommonUtils.formatTime(time1, "HH:mm");
			String t2 = CommonUtils.formatTime(time2, "HH:mm");
			if (!CommonUtils.isEmpty(t2) && !t1.equals(t2))
				t1 += " - " + t2;
		}
		return t1;
	}

	/**
	 * Builds the text shown in the repeat field from the type, trigger, event date and stop date.
	 * A null type, or a WEEKLY or MONTHLY type with an empty trigger, gives "". A stop date adds "
	 * Till-" and the date.
	 */
	private String getRepatText(Context context, TriggerType type,
			Date eventDate, String trigger, Date stopDate) {
		String s = "";
		if (type == null)
			return "";
		String stop = "";
		if (stopDate != null)
			stop = " Till-"
					+ CommonUtils.toUserFriendlyDate(context, stopDate, null,
							false);
		switch (type) {
		case ONCE:
			s = "No Repeats";
			break;
		case DAILY:
			s = context.getResources().getString(R.string.daily) + stop;
			break;
		case WEEKLY: {
			if (TextUtils.isEmpty(trigger))
				return "";
			String text[] = trigger.split(",");
			List<Weeks> weeks = new ArrayList<Weeks>();
			// weekDays stays true only while no weekend day has been seen, and weekend stays true
			// only while no weekday has been seen. Repeated indexes are counted once, so "1,1"
			// lists one day.
			boolean weekDays = true, weekend = true;

			for (String ss : text) {
				Weeks w = Weeks.getById(CommonUtils.toInt(ss));
				if (w != null && !weeks.contains(w)) {
					weekDays = weekDays && !w.isWeekEnd();
					weekend = weekend && !w.isWeekDay();
					weeks.add(w);
				}
			}
			// All seven days read as daily. Exactly two days that are all weekend, or five that
			// are all weekdays, get their own labels; anything else lists the short day names.
			if (weeks.size() == 7)
				s = context.getResources().getString(R.string.daily) + stop;
			else if (weekend && weeks.size() == 2)
				s = context.getResources().getString(R.string.every_weekend)
						+ stop;
			else if (weekDays && weeks.size() == 5)
				s = context.getResources().getString(R.string.every_weekdays)
						+ stop;
			else {
				StringBuilder sb = new StringBuilder();
				sb.append("Every");
				for (Weeks w : weeks) {
					sb.append(" ").append(w.getShort());
				}
				s = sb.toString() + stop;
			}
			break;
		}
		case MONTHLY: {
			if (TextUtils.isEmpty(trigger))
				return "";
			String text[] = trigger.split(",");
			List<Months> months = new ArrayList<Months>();
			StringBuilder sb = new StringBuilder();
			for (String ss : text) {
				Months m = Months.getById(CommonUtils.toInt(ss));
				if (m != null && !months.contains(m)) {
					if (sb.length() > 0)
						sb.append(" ");
					sb.append(m.getShort());
					months.add(m);
				}
			}
			// day stays -1 when there is no event date, and then the text leaves out the day of
			// the month. Twelve distinct months read as every month.
			int day = -1;
			if (eventDate != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(eventDate);
				day = cal.get(Calendar.DAY_OF_MONTH);
			}
			if (months.size() == 12) {
				s = (day == -1) ? "Every Month" + stop : CommonUtils.formatDayOfMonth(day)
						+ " Of Every Month" + stop;
			} else
				s = (day == -1) ? "Every " + sb.toString() : CommonUtils.formatDayOfMonth(
						day) + " Of Every " + sb.toString() + stop;
			break;
		}
		case YRLY:
			s = "Repeat Every Year" + stop;
			break;
		}
		return s;
	}

	/**
	 * Takes the message straight from txtSMS; empty text only shows a toast. With no template
	 * groups it goes directly to the new-category dialog. Otherwise tapping a group stores the
	 * template there, and "Add New" opens the category dialog.
	 */
	private void addToFav() {
		final SmsTmpl tmpl = new SmsTmpl();
		tmpl.setTemplate(CommonUtils
				.getString((TextView) getView().findViewById(R.id.txtSMS)));
		if (TextUtils.isEmpty(tmpl.getTemplate())) {
			Toast.makeText(getActivity(), "Empty Message", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		Set<String> groups = getDbService().getSMSGroups();
		if (groups.size() == 0) {
			onNewCategory(tmpl);
			return;
		}
		final String[] labels = new String[groups.size()];
		int i = 0;
		for (String s : groups) {
			labels[i++] = s;
		}
		AlertDialog dlg = new AlertDialog.Builder(getActivity())
				.setTitle("Add Message to Fav List")
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tmpl.setGroup(labels[which]);
						getDbService().insertUpdateTemplate(tmpl);
						Toast.makeText(getActivity(), "Saved Sucessfully",
								Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				}).setNegativeButton("Cancel", null)
				.setPositiveButton("Add New", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onNewCategory(tmpl);
					}
				}).create();
		dlg.show();
	}

	/**
	 * Lists stored event labels, or opens the new-label dialog when there are none. Picking a
	 * label sets the event name and resumes the flow at REMINDER.
	 */
	private void selectEventLabel() {
		List<Event> events = getDbService().getEventList();
		if (events.size() == 0) {
			onNewLabel();
			return;
		}
		final String[] labels = new String[events.size()];
		int i = 0;
		for (Event e : events) {
			labels[i++] = e.getName();
		}
		AlertDialog dlg = new AlertDialog.Builder(getActivity())
				.setTitle("Event Label")
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getSchedule().setEventName(labels[which]);
						bindView();
						dialog.dismiss();
						nextAction(REMINDER);
					}
				}).setNegativeButton("Cancel", null)
				.setPositiveButton("Add New", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onNewLabel();
					}
				}).create();
		dlg.show();
	}

	private void onNewCategory(SmsTmpl tmpl) {
		CategoryDialog dlg = CategoryDialog.createInstance(tmpl);
		dlg.show(getFragmentManager(), "categoryDialog");
	}

	private void onNewLabel() {
		// The dialog's refresh callback re-binds and resumes at EVENT, which falls through to
		// REMINDER if the dialog set a name.
		EventDialog dlg = EventDialog.createInstance(getSchedule(), null,
				null, new OnDataChange() {

					@Override
					public void refresh() {
						bindView();
						nextAction(EventFragment.EVENT);
					}
				});
		dlg.show(getFragmentManager(), "eventDialog");
	}

	private void onTemplateSelection() {
		Intent intent = new Intent(getActivity(), SMSTmplActivity.class);
		startActivityForResult(intent, SMS_ACTIVITY);
	}

	/**
	 * Before display it normalizes the schedule: DAILY and WEEKLY get reminder 0, and YRLY, ONCE
	 * and MONTHLY lose time2. Then every field view is refreshed; once the watcher is attached,
	 * setting txtSMS also updates tmpl and sets changed.
	 */
	protected void bindView() {
		TriggerType type = getSchedule().getType();
		if (TriggerType.DAILY.equals(type) || TriggerType.WEEKLY.equals(type))
			getSchedule().setReminder(0);
		if (TriggerType.YRLY.equals(type) || TriggerType.ONCE.equals(type)
				|| TriggerType.MONTHLY.equals(type))
			getSchedule().setTime2(null);
		String sms = CommonUtils.emptyIfNull(getSchedule().getTmpl());
		String repeat = getRepatText(getActivity(), getSchedule().getType(),
				getSchedule().getEventDate(), getSchedule().getTrigger(),
				getSchedule().getStopDate());
		((TextView) getView().findViewById(R.id.txtTime)).setText(getTimeText(
				getActivity(), getSchedule().getTime1(), getSchedule()
						.getTime2()));
		((TextView) getView().findViewById(R.id.txtEventName))
				.setText(getSchedule().getEventName());
		((TextView) getView().findViewById(R.id.txtRepeat)).setText(repeat);
		txtContacts
				.setContacts(getSchedule().getContacts());
		((TextView) getView().findViewById(R.id.txtDate)).setText(CommonUtils
				.toUserFriendlyDate(getActivity(), getSchedule().getEventDate(),
						null, false));
		((TextView) getView().findViewById(R.id.txtSMS)).setText(sms);
		((TextView) getView().findViewById(R.id.txtReminder))
				.setText(getRemiderText(getSchedule().getReminder()));
		// The count comes from the stored message, so it stays correct even before the text
		// watcher is attached.
		updateCharCount((StringUtils.isEmpty(getSchedule().getTmpl()) ? 0
				: getSchedule().getTmpl().length()));
	}

	/**
	 * Joins contact names with ";" and stops after six with a summary. Example with 8 contacts:
	 * six names, then "; And 2 More", since 8 minus 6 is 2.
	 */
	private String buildContactStr(Collection<Contact> lst) {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (Contact c : lst) {
			if (count > 0)
				sb.append(";");
			if (count >= 6) {
				sb.append(" And " + (lst.size() - count)).append(" More");
				break;
			}
			count++;
			sb.append(c.getContact());
		}
		return sb.toString();
	}

	private String getRemiderText(Integer value) {
		// 1 gives "Remind for 1 Day", 3 gives "Remind for 3 Days", and null or 0 gives "".
		return (value != null && value > 0) ? "Remind for " + value
				+ (value == 1 ? " Day" : " Days") : "";
	}

	/**
	 * Needs only contacts and a message. On confirmation it turns the schedule into a one-time
	 * event five minutes from now with no reminder, uses the event name "Message" if there is
	 * none, and stores it through createUpdateSch.
	 */
	private void sendNow() {
		Sch sch = getSchedule();
		sch.setTmpl(CommonUtils.getString((TextView) getView().findViewById(
				R.id.txtSMS)));
		Set<Contact> contactList = saveContacts();
		sch.setContacts(contactList);
		StringBuilder sb = new StringBuilder();
		if (sch.getContacts().isEmpty())
			append(sb, R.string.missing_contact);
		if (StringUtils.isEmpty(sch.getTmpl()))
			append(sb, R.string.missing_sms_body);
		if (sb.length() > 0)
			DialogHelper.showError(getActivity(), getActivity().getResources().getString(R.string.error), sb.toString(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// -1 matches no step, so for an unsaved schedule this goes straight to
							// checkCompleteness, which points at the first missing field.
							nextAction(-1);
						}
					});
		else
			DialogHelper.showConfirm(getActivity(), "Send Messages Now",
					"Messages will be Scheduled to be send in next 10 Minutes\n Continue ?",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Sch sch = getSchedule();
								Calendar cal = Calendar.getInstance();
								cal.add(Calendar.MINUTE, 5);
								sch.setEventDate(cal.getTime());
								sch.setTime1(cal.getTime());
								sch.setReminder(0);
								if (StringUtils.isEmpty(sch
										.getEventName())) {
									Event e = new Event();
									e.setName("Message");
									getDbService().insertUpdateEvent(
											e);
									sch.setEventName(e.getName());
								}
								sch.setType(TriggerType.ONCE);
								// A one-time event uses no weekday or month list, so any earlier
								// trigger is dropped.
								sch.setTrigger(null);
								createUpdateSch(sch);
								break;
							}

						}
					});
	}

	/**
	 * Resolves typed contacts that have no positive id. A match by name, or by number when the
	 * name is empty, takes the stored id; a new entry with a number is inserted; an entry with
	 * neither is removed from the set.
	 */
	private Set<Contact> saveContacts() {
		Set<Contact> contactList = txtContacts.getSelectedContacts();
		for (Iterator<Contact> iter = contactList.iterator(); iter.hasNext();) {
			Contact c = iter.next();
			if (c.getId() != null && c.getId() > 0)
				continue;
			Contact cFind = getDbService().findContactByNameOrNo(
					StringUtils.isEmpty(c.getContact()) ? c.getContactNo() : c
							.getContact());
			if (cFind != null)
				c.setId(cFind.getId());
			else if (!StringUtils.isEmpty(c.getContactNo()))
				getDbService().insertUpdateContact(c);
			else
				iter.remove();
		}
		return contactList;
	}

	/**
	 * Copies the message and contacts from the views into the schedule, then collects every
	 * problem into one newline-separated error and returns true only when there is none. On
	 * failure the error dialog restarts the flow once dismissed.
	 */
	private boolean saveSchedule() {
		getAapiActivity().hideSoftKeyboard();
		Sch sch = getSchedule();
		sch.setTmpl(CommonUtils.getString((TextView) getView().findViewById(
				R.id.txtSMS)));
		Set<Contact> contactList = saveContacts();
		sch.setContacts(contactList);
		txtContacts.setContacts(new HashSet<Contact>(contactList));
		StringBuilder sb = new StringBuilder();
		if (sch.getContacts().isEmpty()) {
			append(sb, R.string.missing_contact);
		}
		if (StringUtils.isEmpty(sch.getTmpl()))
			append(sb, R.string.missing_sms_body);
		if (StringUtils.isEmpty(sch.getEventName()))
			append(sb, R.string.missing_event);
		if (sch.getEventDate() == null)
			append(sb, R.string.missing_event_date);
		if (sch.getTime1() == null)
			append(sb, R.string.missing_sms_timing);
		else {
			if (sch.getTime2() != null) {
				Calendar t1 = Calendar.getInstance();
				t1.setTime(sch.getTime1());
				Calendar t2 = Calendar.getInstance();
				t2.setTime(sch.getTime2());
				// A second time earlier than the first is clamped to it. Example: time1 18:00 and
				// time2 09:00 leave both at 18:00.
				if (SMSTrigger.toMinutes(t2) < SMSTrigger.toMinutes(t1))
					sch.setTime2(t1.getTime());
			}
		}
		if (TriggerType.ONCE.equals(sch.getType())) {
			// A one-time event whose next occurrence is missing or has already passed is reported
			// as expired.
			if (sch.getEventDate() != null) {
				Date nextOccurance = SMSTrigger.nextOccurance(TriggerType.ONCE,
						sch.getTrigger(), sch.getEventDate(), sch.getTime1(),
						sch.getTime2(), sch.getStopDate());
				if (nextOccurance == null
						|| SMSTrigger.isPassed(nextOccurance, sch.getTime1(),
								sch.getTime2()))
					append(sb, R.string.expired_event);
			}
		}
		if (TriggerType.MONTHLY.equals(sch.getType())) {
			if (TextUtils.isEmpty(sch.getTrigger())) {
				append(sb, R.string.incorrect_value_monthly);
			}
		} else if (TriggerType.WEEKLY.equals(sch.getType())) {
			if (TextUtils.isEmpty(sch.getTrigger())) {
				append(sb, R.string.incorrect_value_weekly);
			}
		}

		if (sb.length() > 0) {
			DialogHelper.showError(getActivity(), getActivity().getResources().getString(R.string.error), sb.toString(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							nextAction(-1);
						}
					});
			return false;
		}
		return true;
	}

	private void save() {
		if (saveSchedule()) {
			createUpdateSch(getSchedule());
		}
	}

	/**
	 * Stores the schedule first, because the trigger calculation and the result extras read its
	 * id. It then returns uid and schid in the activity's own intent, saves the template if
	 * auto-save is on, and finishes.
	 */
	private void createUpdateSch(Sch sch) {
		getDbService().insertUpdateSch(getSchedule());
		Toast.makeText(getActivity(),
				getActivity().getResources().getString(R.string.schedule_saved),
				Toast.LENGTH_SHORT).show();
		calculateTriggers(sch);
		Intent result = getAapiActivity().getIntent();
		result.putExtra("uid", getSchedule().getUid());
		result.putExtra("schid", getSchedule().getId());
		if (autoSaveFav)
			saveTemplate();
		getAapiActivity().setResult(Activity.RESULT_OK, result);
		getAapiActivity().finish();
	}

	private void saveTemplate() {
		// Stores the message as a template grouped under the event name when there is no original
		// message or the text differs from it, ignoring case.
		if (orgMSg == null
				|| !orgMSg.equalsIgnoreCase(getSchedule().getTmpl())) {
			SmsTmpl tmpl = new SmsTmpl();
			tmpl.setGroup(getSchedule().getEventName());
			tmpl.setTemplate(getSchedule().getTmpl());
			getDbService().insertUpdateTemplate(tmpl);
		}
	}

	/**
	 * Adds each message on its own line, so several missing fields show as one list.
	 */
	private void append(StringBuilder sb, int strId) {
		if (sb.length() > 0)
			sb.append("\n");
		sb.append(getActivity().getResources().getString(strId));
	}

	@Override
	public void onMsg(MsgType type, Bundle msg) {
		getAapiActivity().hideSoftKeyboard();
		switch (type) {
		case SMS:
			String sms = msg.getString("sms");
			getSchedule().setTmpl(sms);
			bindView();
			nextAction(EventFragment.CONTACT);
			break;
		case TIME:
			Date t1 = CommonUtils.toTime(msg.getString("time1"));
			Date t2 = CommonUtils.toTime(msg.getString("time2"));
			getSchedule().setTime1(t1);
			getSchedule().setTime2(t2);
			bindView();
			nextAction(EventFragment.REPEAT);
			break;
		case TRIGGER:
			getSchedule().setTrigger(msg.getString("trigger"));
			getSchedule().setEventDate(CommonUtils.toDate(msg.getString("date")));
			TriggerType triggerType = TriggerType.getById(msg
					.getInt("trgTypeId"));
			getSchedule().setType(triggerType);
			if (!TriggerType.MONTHLY.equals(triggerType)
					&& !TriggerType.YRLY.equals(triggerType)
					&& !TriggerType.ONCE.equals(triggerType))
				getSchedule().setReminder(0);
			bindView();
			break;
		case EVENT:
			String lbl = msg.getString("eventName");
			getSchedule().setEventName(lbl);
			bindView();
			nextAction(EventFragment.REMINDER);
			break;
		default:
			nextAction(-1);
			break;
		}
	}

	/**
	 * Single-choice list of every TriggerType. Tapping an item applies it at once, and Done
	 * applies the checked position if there is one. With no current type, or one not in the list,
	 * the first item is pre-selected.
	 */
	private void selectRepeat(TriggerType type) {
		final List<TriggerType> data = Arrays.asList(TriggerType.values());
		final String[] labels = new String[data.size()];
		DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					int selectedPosition = ((AlertDialog) dialog).getListView()
							.getCheckedItemPosition();
					if (selectedPosition >= 0)
						onRepeatSelection(data.get(selectedPosition));
					dialog.dismiss();
					break;
				}

			}
		};
		int checked = 0;
		for (int i = 0; i < data.size(); i++) {
			labels[i] = data.get(i).getLabel();
			if (data.get(i).equals(type))
				checked = i;
		}
		AlertDialog dlg = new AlertDialog.Builder(getActivity())
				.setTitle("Select Repeat Option")
				.setSingleChoiceItems(labels, checked,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								onRepeatSelection(data.get(which));
								dialog.dismiss();
							}
						}).setPositiveButton("Done", action).create();
		dlg.show();
	}

	@Override
	public void onClick(View v) {
		// Any field click counts as an edit for closeOnBack; the keyboard stays up only for the
		// SMS field.
		changed = true;
		if (v.getId() != R.id.txtSMS)
			getAapiActivity().hideSoftKeyboard();
		switch (v.getId()) {
		case R.id.btnDelete:
			// Deletes the triggers and the stored schedule, then notifies through sendMsg with
			// MsgType.SCH; a schedule that was never saved is left alone.
			if (getSchedule().getId() != null && getSchedule().getId() > 0) {
				removeTriggers(getSchedule().getId());
				getDbService().deleteSchedule(getSchedule().getId());
				getAapiActivity().sendMsg(this, MsgType.SCH, new Bundle(), true);
			}
			break;
		case R.id.btnContactSearch:
			addEditContact(null);
			break;
		case R.id.btnFavAdd:
			addToFav();
			break;
		case R.id.btnFav:
			onTemplateSelection();
			break;
		case R.id.txtDate:
			onEventDateSelection();
			break;
		case R.id.txtTime:
			selectTiming(getSchedule().getTime1(), true);
			break;
		case R.id.txtRepeat:
			selectRepeat(getSchedule().getType());
			break;
		case R.id.txtEventName:
			selectEventLabel();
			break;
		case R.id.txtReminder:
			showRemindMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * Reminders apply only to MONTHLY, YRLY and ONCE; other types only get a toast. The list
	 * position is the reminder value: 0 means none and 1 to 3 mean days, so picking "Reminder for
	 * 2 Days" stores 2.
	 */
	private void showRemindMenu() {
		TriggerType type = getSchedule().getType();
		if (!(TriggerType.MONTHLY.equals(type)
				|| TriggerType.YRLY.equals(type) || TriggerType.ONCE
					.equals(type))) {
			Toast.makeText(
					getActivity(),
					getActivity().getResources().getString(
							R.string.reminder_option_only_for_monthly_once_yearly_events),
							Toast.LENGTH_LONG).show();
			return;
		}
		final String[] reminders = { "No Reminders", "Remind 1 Day Before",
				"Reminder for 2 Days", "Reminder for 3 Days" };
		DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					int selectedPosition = ((AlertDialog) dialog).getListView()
							.getCheckedItemPosition();
					reminderShown = true;
					getSchedule().setReminder(selectedPosition);
					bindView();
					nextAction(SMS);
					dialog.dismiss();
					break;
				}

			}
		};

		AlertDialog dlg = new AlertDialog.Builder(getActivity())
				.setTitle("Setup Reminders ?")
				.setSingleChoiceItems(reminders, getSchedule().getReminder(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								reminderShown = true;
								getSchedule().setReminder(which);
								dialog.dismiss();
								bindView();
								// REMINDER + 1 is 7, which nextAction wraps to SMS, so the flow
								// restarts from the first step.
								nextAction(REMINDER + 1);
							}
						}).setPositiveButton("DONE", action)
				.setNegativeButton("Cancel", null).create();
		dlg.show();

	}

	public Sch getSchedule() {
		return schedule;
	}

	public void setSchedule(Sch schedule) {
		this.schedule = schedule;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/**
	 * The label may be null before onActivityCreated has looked it up; a length of 42 shows "42
	 * char".
	 */
	private void updateCharCount(int len) {
		if (lblCharCount != null)
			lblCharCount.setText(new StringBuilder().append(len).append(" char").toString());
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every edit counts as a change, including text set by bindView after the watcher is
		// attached.
		changed = true;
		updateCharCount(s.length());
	}
	@Override
	public void afterTextChanged(Editable s) {
		// Keeps the schedule's message in step with the field, so the schedule always holds what
		// is on screen.
		getSchedule().setTmpl(s == null ? null : s.toString());
	}

	/**
	 * Computes triggers for the schedule id in params[0] off the UI thread through SMSTrigger. It
	 * holds the App object rather than the Activity, so it can outlive the screen that started it.
	 */
	public static class TriggerCalc extends AsyncTask<Integer, Integer, Void> {
		App			context;

		public TriggerCalc(App context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Integer... params) {
			SMSTrigger t = new SMSTrigger(context);
			t.calculateTriggers(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}
