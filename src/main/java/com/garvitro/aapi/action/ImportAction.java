/*
 * Imports header-labelled files read through FileIterator into the app database, either as SMS
 * templates or as scheduled event messages tied to contacts. getSizeAndCheckFormat checks the
 * header against getFileFormat before an import runs. importSchedules parses every row into
 * in-memory Sch objects keyed by event and date, creating missing contacts along the way. It then
 * merges those schedules with stored ones and recalculates triggers. importTemplates drops
 * duplicate rows and writes the rest in batched inserts; both imports borrow a connection keyed by
 * this object's hash code, release it through finish in a finally block, and post progress to the
 * caller's Handler.
 */
package com.garvitro.aapi.action;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.SMSTrigger;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.exception.FunctionalException;
import com.garvitro.aapi.fragement.ImportType;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.model.Event;
import com.garvitro.aapi.model.Months;
import com.garvitro.aapi.model.Sch;
import com.garvitro.aapi.model.TriggerType;
import com.garvitro.aapi.model.Weeks;
import com.garvitro.aapi.util.general.CommonUtils;
import com.garvitro.aapi.util.general.file.FileIterator;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ImportAction {
	private final String[] patterns = { "MM-dd-yyyy", "MM/dd/yyyy", "MM-dd" };
	final char specialChar[] = new char[] { '\'', '\"', '{', '}', '~' };

	public ImportAction(final App mContext) {
		this.mContext = mContext;
	}

	private final App mContext;

	/**
	 * The connection is looked up by this instance's hash code, so each borrow must be paired with
	 * finish, which releases the same key.
	 */
	protected DbInvoker getDbService() {
		return mContext.getDbService(hashCode());
	}

	protected void finish() {
		mContext.releaseConnection(hashCode());
	}

	/**
	 * Throws before counting when a required column is missing; otherwise returns FileIterator's
	 * size for the file.
	 */
	public int getSizeAndCheckFormat(ImportType type, File file)
			throws FunctionalException {
		FileIterator iter = new FileIterator(file);
		checkFileFormat(type, iter.getColumnNames());
		return iter.size();
	}

	/**
	 * The notification id is fixed at 1, so a newer completion notice replaces an older one, and
	 * auto-cancel removes it once tapped.
	 */
	private void showNotification(String type, int count) {
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification noti = new NotificationCompat.Builder(mContext)
				.setContentTitle("Import Completed")
				.setSmallIcon(R.drawable.event)
				.setContentText("Sucessfully imported " + type + " " + count)
				.getNotification();
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(1, noti);
	}

	private void checkFileFormat(ImportType type, List<String> columns)
			throws FunctionalException {
		String[] format = getFileFormat(type);
		for (String name : format) {
			String up = name.toUpperCase();
			for (String column : columns) {
				System.out.println(column.equals(up));
			}
			// Required names are upper-cased before the lookup, so a header matches only if the
			// column list holds it in upper case, e.g. NAME for Name.
			if (!columns.contains(name.toUpperCase())) {
				throw new FunctionalException(
						"Invalid File format\n file must have following format \n"
								+ CommonUtils.append(",", format));
			}
		}
	}

	/**
	 * Header names each import requires; their case does not matter because checkFileFormat
	 * upper-cases them.
	 */
	public static String[] getFileFormat(ImportType type) {
		String[] format = null;
		switch (type) {
		case SMS:
			format = new String[] { "group", "template" };
			break;

		case EVENTS:
			format = new String[] { "Name", "Phone", "Event", "Date",
					"Repeats", "time", "Message" };
			break;
		}

		return format;
	}

	/**
	 * Joins with dashes, e.g. event Bday plus a formatted date, giving one key per event and day
	 * so matching rows share a schedule.
	 */
	private String buildKey(String... strings) {
		return CommonUtils.append("-", strings);
	}

	public void importSchedules(final File file,
			final Handler progressBarHandler, final ProgressDialog progressBar)
			throws FunctionalException {
		try {
			FileIterator iter = new FileIterator(file);
			DbInvoker dbService = getDbService();
			Map<String, Sch> schMap = new HashMap<String, Sch>();
			// Maps phone numbers to contact ids; rows look it up by the last ten characters of the
			// number, and new contacts are added so later rows reuse them.
			Map<String, Integer> contacts = dbService.getAllContact();

			List<Event> events = dbService.getEventList();
			Set<String> eventList = new HashSet<String>();
			for (Event event : events) {
				eventList.add(event.getName().toUpperCase(App.locale));
			}
			Sch sch = null;

			Calendar today = Calendar.getInstance();

			// Default send time of 08:00 today, used when a row's time is missing or does not
			// convert.
			today.set(Calendar.HOUR_OF_DAY, 8);
			today.set(Calendar.MINUTE, 0);
			try {
				while (iter.next()) {
					String name = iter.get("name");
					String no = iter.get("phone");
					String event = iter.get("event");
					Calendar date = retriveDate(iter.get("date"));

					String msg = iter.get("message");
					String repeats = iter.get("Repeats");
					String time = parseTime(iter.get("time"));
					if (time == null) {
						time = CommonUtils.formatTime(today.getTime());
					}
					// Rows without a usable date, without an event, or with neither name nor
					// number are dropped.
					if (date == null || TextUtils.isEmpty(event)
							|| (TextUtils.isEmpty(name) && TextUtils
									.isEmpty(no))) {
						continue;
					}
					// An empty message becomes @ plus the event name, e.g. @Birthday.
					if (msg == null || TextUtils.isEmpty(msg)) {
						msg = "@" + event;

					}
					String trigger = null;
					TriggerType type = null;

					// StringUtils.trim returns null for null, so a missing Repeats value stays
					// null and ends up as ONCE.
					repeats = StringUtils.trim(repeats);
					if (repeats != null) {
						repeats = repeats.trim().toUpperCase();
					}
					// An empty value means ONCE, and a leading D or any "DAY" but "WEEKDAYS" means
					// DAILY. A leading Y means YRLY. Otherwise "WEEKENDS", "WEEKDAYS" and weekday
					// short names outside a "MONTHLY" text give WEEKLY, and month short names give
					// MONTHLY, with their comma-joined indices as the trigger. Anything unmatched
					// falls back to ONCE.
					if (TextUtils.isEmpty(repeats)) {
						type = TriggerType.ONCE;

					} else if (repeats.startsWith("D")
							|| (repeats.contains("DAY") && !repeats.contains("WEEKDAYS"))) {
						type = TriggerType.DAILY;
					} else if (repeats.startsWith("Y")) {
						type = TriggerType.YRLY;
					} else {
						StringBuilder sb2 = new StringBuilder();
						if (repeats.contains("WEEKENDS")) {
							sb2.append(Weeks.SAT.getIndex()).append(",")
									.append(Weeks.SUN.getIndex());
							type = TriggerType.WEEKLY;
							trigger = sb2.toString();
						} else if (repeats.contains("WEEKDAYS")) {
							sb2.append(Weeks.MON.getIndex()).append(",")
									.append(Weeks.TUE.getIndex());
							sb2.append(",").append(Weeks.WED.getIndex())
									.append(",").append(Weeks.THU.getIndex());
							sb2.append(",").append(Weeks.FRI.getIndex());
							type = TriggerType.WEEKLY;
							trigger = sb2.toString();
						} else {
							for (Weeks w : Weeks.values()) {
								// The MONTHLY check is needed because MONTHLY contains MON, which
								// would otherwise be read as Monday.
								if (!repeats.contains("MONTHLY") && repeats.contains(w.getShort().toUpperCase())) {
									if (sb2.length() > 0) {
										sb2.append(",");
									}
									sb2.append(w.getIndex());
								}
							}
							if (sb2.length() > 0) {
								type = TriggerType.WEEKLY;
								trigger = sb2.toString();
							} else {
								for (Months m : Months.values()) {
									if (repeats.contains(m.getShort()
											.toUpperCase())) {
										if (sb2.length() > 0) {
											sb2.append(",");
										}
										sb2.append(m.getIndex());
									}
								}
								if (sb2.length() > 0) {
									type = TriggerType.MONTHLY;
									trigger = sb2.toString();
								}
							}
						}
					}
					if (type == null) {
						type = TriggerType.ONCE;
					}
					// An unknown number creates a contact, but a row whose number is also empty is
					// dropped; the new id is stored under both the last ten characters and the
					// full number.
					Integer contactId = contacts.get(StringUtils.right(no, 10));
					if (contactId == null) {
						if (TextUtils.isEmpty(no))
							continue;
						Contact c = new Contact();
						c.setContact(name);
						c.setContactNo(no);
						dbService.insertUpdateContact(c);
						contactId = c.getId();
						if (name != null) {
							contacts.put(StringUtils.right(no, 10), contactId);
						}
						contacts.put(no, contactId);
					}

					if (contactId != null) {
						String key = "";
						// on a template clash for the same event and date, retry with a suffixed event name
						while (true) {
							key = buildKey(event,
									CommonUtils.format(date.getTime()));
							sch = schMap.get(key);
							if (sch == null
									|| sch.getTmpl().equalsIgnoreCase(msg)) {
								break;
							}
							sch = null;
							// Each clash appends another 1, e.g. a third distinct message for Bday
							// on one date ends up under Bday11, and that suffixed name is saved on
							// the schedule.
							event += "1";
						}
						if (sch == null) {
							sch = new Sch();
							sch.setType(type);
							sch.setTrigger(trigger);
							sch.setEventDate(date.getTime());
							sch.setTime1(CommonUtils.toTime(time));
							// Falls back to 08:00 today when the time text does not convert.
							if (sch.getTime1() == null) {
								sch.setTime1(today.getTime());
							}
							sch.setTmpl(msg);
							sch.setEventName(event);
							sch.setStatus(0);
							schMap.put(key, sch);
						}
						Contact c = new Contact();
						c.setId(contactId);
						c.setContactNo(no);
						c.setContact(name);

						// Duplicate contacts within one schedule are detected by Contact equality
						// and only logged.
						if (!sch.getContacts().contains(c)) {
							sch.addContact(c);
						} else {
							Log.i("Aapi", c.getContactNo()
									+ "  Already Present");

						}

					}

				}
			} catch (Exception e) {
				mContext.log("Import fail ", e);
				e.printStackTrace();
				// A failure here aborts before any schedule is written, though contacts created so
				// far are already in the database.
				throw new FunctionalException("Import fail " + e.getCause() ,e);
			}
			int total = 0;
			for (Sch s : schMap.values()) {
				total+=s.getContacts().size();
			}
			Log.i("Total Trigger " ,  total +"");
			try {
				int count = 0;
				for (Sch s : schMap.values()) {
					// Progress counts schedules already handled, so nothing is posted before the
					// first one.
					if(count>0){
						final int progress=count;
						progressBarHandler.post(new Runnable() {
							
							@Override
							public void run() {
								progressBar.setProgress(progress);
								
							}
						});
					}
					count ++;
					// The stored schedule for the same date and event name decides between saving
					// a new schedule and extending the stored one.
					sch = dbService.findSch(s.getEventDate(), s.getEventName());
					// When none is stored or its template differs, contacts the stored one already
					// has are removed and the rest saved as a new schedule, which is skipped if
					// none remain.
					if (sch == null
							|| !StringUtils.equalsIgnoreCase(s.getTmpl(),
									sch.getTmpl())) {
						if (sch != null) {
							for (Contact c : sch.getContacts()) {
								s.getContacts().remove(c);
							}
						}
						if (!s.getContacts().isEmpty())
							dbService.insertUpdateSch(s);

					} else {
						// Same template: only contacts not yet on the stored schedule are appended
						// to it, so reimporting a file adds no duplicates.
						for (Contact c : sch.getContacts()) {
							s.getContacts().remove(c);
						}

						if (!s.getContacts().isEmpty()) {

							sch.getContacts().addAll(s.getContacts());
							dbService.insertUpdateSch(sch);
						}
					}
				}
				
			} catch (Throwable ex) {
				mContext.log("Import fail", ex);
				throw new RuntimeException(ex);
			} 
		} finally {
			
			// Runs even after a failure: the bar is filled, triggers are recalculated, and the
			// connection is released.
			progressBarHandler.post(new Runnable() {
				
				@Override
				public void run() {
					progressBar.setProgress(progressBar.getMax());
					
					progressBar.setMessage("Please wait while we generate events..");
					
				}
			});
			SMSTrigger trigger = new SMSTrigger(mContext);
			trigger.calculateTriggers(null);
			finish();
		}

	}

	/**
	 * Returns HHmm text: 2:30 PM gives digits 0230, and hour 2 plus 12 yields 1430, while 12:15 PM
	 * stays 1215 because hours of 12 or more are kept. Null comes back only for null input or a PM
	 * value whose parts do not convert.
	 */
	private static String parseTime(String text) {
		if (text == null) {
			return null;
		}
		// Colons and an AM or PM suffix are dropped and the value is left-padded to four
		// characters, e.g. "9:30" becomes "0930".
		text = text.trim().replace(":", "").toUpperCase();
		String digits = StringUtils.leftPad(text.replace("AM", "").replace("PM", "").trim(), 4, "0");
		String result;
		if (text.contains("AM")) {
			result = digits;
		} else if (text.contains("PM")) {
			Integer h = CommonUtils.toInt(digits.substring(0, 2));
			Integer m = CommonUtils.toInt(digits.substring(2));
			if (h == null || m == null) {
				return null;
			}
			if (h >= 12) {
				result = digits;
			} else {
				h += 12;
				if (h >= 24) {
					result = "1000";

				} else {
					result = h + digits.substring(2);
				}
			}
		} else {
			result = digits;
		}
		return result;
	}

	/**
	 * Prints 1212, since text without AM or PM is only stripped of colons and padded.
	 */
	public static void main(String[] args) {
		System.out.println(ImportAction.parseTime("12:12"));
	}

	/**
	 * Reads the month first, then the day and an optional year, from dash- or slash-separated text
	 * or from 8- or 4-character runs; any parse error yields null.
	 */
	private static Calendar retriveDate(String text) {
		try {
			if (TextUtils.isEmpty(text)) {
				return null;
			}
			String[] parsedDate;
			int d = 0, m = 0, y = 0;
			if (text.contains("-")) {
				parsedDate = text.split("-");
			} else if (text.contains("/")) {
				parsedDate = text.split("/");
			} else if (text.length() == 8) {
				parsedDate = new String[] { text.substring(0, 2),
						text.substring(2, 4), text.substring(4) };
			} else if (text.length() == 4) {
				parsedDate = new String[] { text.substring(0, 2),
						text.substring(2, 4) };
			} else {
				return null;
			}

			if (parsedDate.length > 0) {
				m = Integer.parseInt(parsedDate[0]);
			}
			if (parsedDate.length > 1) {
				d = Integer.parseInt(parsedDate[1]);
			}

			if (parsedDate.length > 2) {
				y = Integer.parseInt(parsedDate[2]);
			}
			// A first number above 12 is taken as the day, e.g. 25/12/2020 gives month 12 and day
			// 25.
			if (m > 12) {
				int t = m;
				m = d;
				d = t;
			}
			// Rejects month 0 or above 12 and day 0 or above 31.
			if (m == 0 || d == 0 || m > 12 || d > 31) {
				return null;
			}
			Calendar c = Calendar.getInstance();
			// Without a year the current year is kept, and the time of day stays as
			// Calendar.getInstance returned it.
			if (y != 0) {
				c.set(Calendar.YEAR, y);
			}
			c.set(Calendar.DAY_OF_MONTH, d);
			c.set(Calendar.MONTH, m - 1);
			return c;
		} catch (Throwable ex) {
			return null;
		}
	}

	public void importTemplates(File file, final Handler progressBarHandler,
			final ProgressDialog progressBar) throws FunctionalException {
		try {
			FileIterator iter = new FileIterator(file);
			int count = 0;
			DbInvoker dbService = getDbService();
			Set<String> data = dbService.getAllSMSTemplates();
			List<String> sqlPacks = new ArrayList<String>();
			while (true) {
				// count rises before every read, so progress is posted every 100 rows and the
				// final count is one more than the rows read.
				final int progress = ++count;
				try {
					if (!iter.next()) {
						if (sqlPacks.size() > 0) {
							bulkInsertTemplate(sqlPacks, count);
						}
						return;
					}
					if (progress % 100 == 0) {
						progressBarHandler.post(new Runnable() {

							@Override
							public void run() {
								progressBar.setProgress(progress);

							}
						});
					}
					String group = iter.get("group");
					String template = iter.get("template");
					if (TextUtils.isEmpty(template)) {
						continue;
					}
					// Blank template rows are skipped and a blank group defaults to Sms.
					if (TextUtils.isEmpty(group)) {
						group = "Sms";
					}
					// The set is seeded from getAllSMSTemplates and grows with each row, so a
					// group-template pair, compared upper-case, is queued only the first time it
					// is added.
					if (data.add((new StringBuilder(group).append("-")
							.append(template)).toString()
							.toUpperCase(App.locale))) {
						// Each value is quoted and escaped by sqlEscapeString before becoming a
						// SELECT row for the batch insert.
						sqlPacks.add("Select "
								+ DatabaseUtils.sqlEscapeString(group) + ","
								+ DatabaseUtils.sqlEscapeString(template));
						// Flushes once the batch passes 100 rows, i.e. at 101; any leftovers are
						// written when the file ends.
						if (sqlPacks.size() > 100) {
							bulkInsertTemplate(sqlPacks, count);
							sqlPacks.clear();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new FunctionalException("Import fail " + e.getCause() ,e);
				}
			}
		} finally {
			finish();
		}

	}

	/**
	 * Builds one statement such as insert into sms_tmpl(tmpl_group,template) Select 'a','b' UNION
	 * ALL Select 'c','d', so a whole batch goes through a single executeSQL call.
	 */
	private void bulkInsertTemplate(List<String> stmts, int count) {
		StringBuffer sb = new StringBuffer();
		sb.append("insert into sms_tmpl(tmpl_group,template) ");
		boolean first = true;
		for (String string : stmts) {
			if (first) {
				sb.append(string);
			} else {
				sb.append(" UNION ALL ").append(string);
			}
			first = false;
		}
		getDbService().executeSQL(sb.toString());
	}
}
