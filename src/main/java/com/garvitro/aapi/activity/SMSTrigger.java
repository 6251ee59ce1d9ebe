/*
 * Builds and sends scheduled SMS reminders. onTrigger runs from an alarm: at most once per day (by
 * the session's stored execution time) it prunes expired schedules and old triggers and
 * recalculates pending triggers through calculateTriggers. It then sends pending triggers due in a
 * window around now through executeTriggers and sendMsg. calculateTriggers uses nextOccurance to
 * find each schedule's next due date, and createTriggerIfRequire and createTrigger to write one
 * trigger per contact per reminder day, filling the template in parseParam. Database work uses a
 * connection keyed by this object's hash code, and onTrigger, calculateTriggers and both remove
 * methods end by re-arming the alarm and calling finish.
 */
package com.garvitro.aapi.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.garvitro.aapi.R;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.model.ExecutionStatus;
import com.garvitro.aapi.model.Sch;
import com.garvitro.aapi.model.SmsTmpl;
import com.garvitro.aapi.model.Trigger;
import com.garvitro.aapi.model.TriggerType;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SMSTrigger {

    /**
     * saveToSMSProvider inserts copies of sent messages into this provider path when the matching
     * preference is on.
     */
    private final static String SMS_SENT_CONTENT_URI = "content://sms/sent";

    /**
     * Daily cap on sent messages, read once at construction with a default of 100, so a changed
     * preference applies only to instances created afterwards.
     */
    private final int maxMessageLimit;
    /**
     * When false, executeTriggers marks every non-forced trigger as failed with "Aapi is OFF"
     * instead of sending it.
     */
    private final boolean auto;

    /**
     * Template group names, loaded lazily by parseParam on the first placeholder that matches no
     * parameter, then reused for the life of this instance without refreshing.
     */
    private Set<String> tmplGroups;

    /**
     * Application object that supplies preferences, database connections, logging, the telephony
     * check and system services.
     */
    App context;

    public SMSTrigger(final App context) {
        this.context = context;
        this.maxMessageLimit = CommonUtils.getIntPreference(context, R.string.PREF_MAX_SMS_LIMIT, 100);
        this.auto = CommonUtils.getBooleanPreference(context, R.string.PREF_AUTO_SMS_STATUS);
    }

    /**
     * Requests the App's connection under this object's hash code; finish releases under the same
     * key, so work done through getDbService is paired with a later finish.
     */
    protected DbInvoker getDbService() {
        return context.getDbService(this.hashCode());
    }

    protected void finish() {
        context.releaseConnection(this.hashCode());
    }

    /**
     * Clears the session's stored calculation time and arms the alarm two minutes ahead. It does
     * not calculate anything itself; the work happens when the alarm fires.
     */
    public void forceTriggerCalculation() {
        context.getSessionHandler().setTriggerCalculationTime(null);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 2);
        registerNext(cal);
    }

    /**
     * The finally block re-arms the alarm and releases the connection even when the calculation or
     * sending throws, so the schedule keeps running after a failure.
     */
    public void onTrigger(Intent intent) {
        try {

            boolean eventNotf = CommonUtils.getBooleanPreference(context, R.string.event_notification);

            Calendar cntlCal = Calendar.getInstance();
            Date triggerCalculation = context.getSessionHandler().getTriggerExecutionTime();
            Calendar today = Calendar.getInstance();

            // Daily housekeeping runs when no execution time is stored or the stored one is not
            // today. Setting the time at the end keeps later alarms on the same day out of this
            // block.
            if (triggerCalculation == null || !CommonUtils.isToday(triggerCalculation)) {
                // Tells Android's backup service that app data changed, so a backup gets
                // scheduled.
                new BackupManager(context).dataChanged();

                Calendar cal = Calendar.getInstance();
                getDbService().deleteExpiredSchedule(cal.getTime());

                // History is kept for at least 5 days. A preference of 90 removes triggers older
                // than 90 days before now, and a preference of 3 is raised to 5, so the cutoff is
                // always in the past.
                int days = CommonUtils.getIntPreference(context, R.string.PREF_HISTORY_DAYS, 90);
                if (days <= 5) {
                    days = 5;
                }
                cal.add(Calendar.DAY_OF_YEAR, Math.abs(days) * -1);

                getDbService().removeHistoricalTriggers(cal.getTime());
                // calculateTriggers releases the connection in its own finally block, so the
                // getDbService calls that follow request it again under the same key.
                calculateTriggers(null);

                if (eventNotf) {
                    // The notification shows today's event count; a count of zero cancels all of
                    // this app's notifications.
                    showUpdateNotification(getDbService().selTodayEventCount(today.getTime()));
                }
                context.getSessionHandler().setTriggerCalculationTime(Calendar.getInstance().getTime());
            }

            // Without telephony or a network the pending triggers keep status D. They are sent
            // later only while they still fall inside the 60-minute look-back window.
            if (context.hasTelephony() && isNetworkAvailable()) {
                // The window reaches 60 minutes back and 2 minutes ahead. At 10:00 it selects
                // pending triggers due from 09:00 to 10:02, so a trigger missed by more than an
                // hour is not picked up here.
                Calendar from = Calendar.getInstance();
                from.add(Calendar.MINUTE, -60);

                Calendar to = Calendar.getInstance();
                to.add(Calendar.MINUTE, 2);

                List<Trigger> triggers = getDbService().getTriggers(from, to, ExecutionStatus.D);
                executeTriggers(triggers, eventNotf, false);
            } else {
                context.log("No Network Available");
            }
        } finally {
            registerNextAlarm();
            finish();
        }
    }

    /**
     * Returns true only when the SIM is ready and either the network type is known or, with an
     * unknown type, the operator code is non-empty.
     */
    public boolean isNetworkAvailable() {
        boolean result = false;
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            if (manager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                if (!TextUtils.isEmpty(manager.getNetworkOperator())) {
                    result = true;
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Arms the alarm for the next stored trigger time. When there is none, it arms 00:02 tomorrow;
     * when the next time is not later than now, it retries in 10 minutes.
     */
    public void registerNextAlarm() {
        Calendar cal = Calendar.getInstance();
        String time = getDbService().getNextTriggerTime(cal.getTime());
        if (time == null) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 2);
        } else {
            // The comparison is lexical, so it orders correctly only when both strings share the
            // same zero-padded form. The parse below reads the first two characters as the hour
            // and the rest as the minute, so "0930" becomes 09:30.
            if (time.compareTo(CommonUtils.formatTime(cal.getTime())) > 0) {
                int h = CommonUtils.asInt(time.substring(0, 2), 0);
                int m = CommonUtils.asInt(time.substring(2), 0);

                cal.set(Calendar.HOUR_OF_DAY, h);
                cal.set(Calendar.MINUTE, m);
            } else {
                cal.add(Calendar.MINUTE, 10);
            }
        }
        registerNext(cal);
    }

    /**
     * A null id does nothing, not even re-arming the alarm. Otherwise the alarm, the widget and
     * the connection are handled in finally whether the delete succeeds or throws.
     */
    public void removeTrigger(Integer triggerId) {
        if (triggerId != null) {
            try {
                DbInvoker dbInvoker = getDbService();
                dbInvoker.deleteTrigger(triggerId);
            } finally {
                this.registerNextAlarm();
                this.updateAppWidget();
                this.finish();
            }
        }
    }

    /**
     * Deletes only the schedule's pending (D) triggers, so sent and failed history stays.
     */
    public void removeTriggers(Integer schId) {
        if (schId != null) {
            try {
                DbInvoker dbInvoker = getDbService();
                dbInvoker.deleteTriggers(schId, ExecutionStatus.D);
            } finally {
                this.registerNextAlarm();
                this.updateAppWidget();
                this.finish();
            }
        }
    }

    /**
     * With a schedule id, it rebuilds that schedule alone after deleting its pending triggers, so
     * none are duplicated; with null, it processes every schedule returned by
     * findTriggerToCalcualte for today.
     */
    public void calculateTriggers(Integer schId) {
        DbInvoker dbInvoker = getDbService();

        try {
            // A failure to compute next-due dates is only logged, so trigger creation still runs
            // on the dates already stored.
            dbInvoker.ensureNextDue();
        } catch (Exception ex) {
            Log.e("NextDue", "Fail to Calculate Next Due", ex);
        }

        try {

            List<Sch> schedules = null;
            if (schId != null) {
                dbInvoker.deleteTriggers(schId, ExecutionStatus.D);

                Sch sch = dbInvoker.findSchById(schId);
                if (sch == null) {
                    // An unknown schedule id returns early, but the finally block still re-arms,
                    // refreshes and releases.
                    return;
                }

                schedules = new ArrayList<Sch>();
                schedules.add(sch);
            } else {
                Calendar today = Calendar.getInstance();
                schedules = dbInvoker.findTriggerToCalcualte(today.getTime());
            }

            for (Sch s : schedules) {
                createTriggerIfRequire(dbInvoker, s);
            }
        } finally {
            this.registerNextAlarm();
            this.updateAppWidget();
            this.finish();
        }
    }

    /**
     * Shared by every getRandomTime call, so successive triggers draw different minutes.
     */
    private final Random random = new Random();

    /**
     * Returns {hour, minute}. Without t2 it is t1's time. Otherwise it draws a minute of the day
     * in [start, end): 09:00 to 11:00 gives 540 to 659. If the date is today, the start is raised
     * to now, so at 10:30 it gives 630 to 659. When the start is no longer before the end (now
     * 11:30), it returns the end, 11:00, which createTrigger then rejects for today.
     */
    private int[] getRandomTime(boolean dueToday, Date t1, Date t2) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();

        start.setTime(t1);

        int[] times;
        if (t2 == null) {
            times = new int[] { start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE) };
        } else {
            end.setTime(t2);

            int minMinutes = toMinutes(start);
            int maxMinutes = toMinutes(end);

            if (dueToday) {
                int now = toMinutes(Calendar.getInstance());
                if (minMinutes < now) {
                    minMinutes = now;
                }
            }

            int randomMinutes = maxMinutes;
            if (maxMinutes > minMinutes) {
                randomMinutes = random.nextInt(maxMinutes - minMinutes) + minMinutes;
            }

            int h = randomMinutes / 60;
            int m = randomMinutes % 60;
            times = new int[] { h, m };
        }
        return times;

    }

    /**
     * Minutes since midnight, ignoring the date: 14:05 gives 845.
     */
    public static int toMinutes(Calendar c) {
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /**
     * Goes ahead only when CommonUtils.compareWithToday returns zero or less; otherwise it returns
     * false without writing. The caller ignores the returned value.
     */
    private boolean createTrigger(DbInvoker dbInvoker, Sch sch, Date eventDate, Date triggerDate) {
        boolean result;

        if (CommonUtils.compareWithToday(triggerDate) <= 0) {
            // If any trigger already exists for this schedule and date, no contact gets a new one,
            // which makes repeated daily calculations add nothing.
            if (!dbInvoker.triggerExists(triggerDate, sch.getId())) {
                // Iterates over a copy of the schedule's contact list.
                List<Contact> contacts = new ArrayList<>(sch.getContacts());
                for (Contact contact : contacts) {
                    Trigger t = new Trigger();

                    t.setEventName(sch.getEventName());
                    t.setDueOn(triggerDate);
                    boolean dueToday = CommonUtils.isToday(t.getDueOn());
                    // A time is drawn for each contact, so contacts of one schedule can get
                    // different random times within the window.
                    int[] time = getRandomTime(dueToday, sch.getTime1(), sch.getTime2());

                    Calendar c = Calendar.getInstance();
                    c.setTime(triggerDate);
                    c.set(Calendar.HOUR_OF_DAY, time[0]);
                    c.set(Calendar.MINUTE, time[1]);

                    // When today's chosen time has already passed, the method returns at once.
                    // Contacts handled earlier in the loop keep their triggers, while this one and
                    // those after it get none for today.
                    if (dueToday && toMinutes(Calendar.getInstance()) > toMinutes(c)) {
                        return false;
                    }

                    t.setDueTime(c.getTime());
                    t.setSchId(sch.getId());

                    t.setStatus(ExecutionStatus.D);
                    t.setContact(contact);
                    t.setAutoSend(sch.isAutoSend());

                    // Name parameters are filled only for individual contacts with a name. Group
                    // placeholders stay in the text and executeTriggers fills them for each member
                    // through parseNameParam.
                    Map<String, String> param = new HashMap<>();
                    if (!contact.isGroup() && !StringUtils.isEmpty(contact.getContact())) {
                        param.put("name", contact.getContact());
                        param.put("firstname", StringUtils.substringBefore(t.getContact().getContact(), " "));
                        param.put("lastname", StringUtils.substringAfterLast(t.getContact().getContact(), " "));
                    }
                    // The date shown is the event date, not the trigger date, so a reminder sent
                    // two days early still names the event's day.
                    param.put("date", CommonUtils.toUserFriendlyDate(context, eventDate, null, false));
                    // parseParam may also store the chosen quote id on the trigger before it is
                    // saved.
                    t.setSms(parseParam(dbInvoker, t, sch.getTmpl(), param));

                    // A template that resolves to empty text produces no trigger.
                    if (!CommonUtils.isEmpty(t.getSms())) {
                        dbInvoker.insertUpdateTrigger(t);
                    }
                }
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Stores the recomputed next-due date on the schedule even when it is null. It then walks from
     * next-due minus the reminder days up to next-due inclusive: with reminder 2 and due on the
     * 10th, it tries the 8th, 9th and 10th. Days before today are skipped, and createTrigger's own
     * date check decides which of the rest are written now.
     */
    private void createTriggerIfRequire(DbInvoker dbInvoker, Sch sch) {

        Date nextDue = nextOccurance(sch.getType(), sch.getTrigger(), sch.getEventDate(), sch.getTime1(), sch.getTime2(), sch.getStopDate());
        sch.setNextDue(nextDue);

        getDbService().insertUpdateSch(sch);

        if (nextDue != null) {
            Calendar today = Calendar.getInstance();

            // The clone keeps the calendar's zone and settings; setTime then replaces only the
            // instant.
            Calendar triggerDate = (Calendar) today.clone();
            triggerDate.setTime(nextDue);

            triggerDate.add(Calendar.DAY_OF_YEAR, sch.getReminder() * -1);
            for (int i = 0; i <= sch.getReminder(); i++) {
                if (CommonUtils.compare(triggerDate, today) >= 0) {
                    createTrigger(dbInvoker, sch, nextDue, triggerDate.getTime());
                }
                triggerDate.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
    }

    /**
     * Both notifications use id 1, so this one replaces any SMS-sending notification still
     * showing, and the reverse.
     */
    private void showUpdateNotification(int eventsToday) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (eventsToday == 0) {
            notificationManager.cancelAll();
        } else {
            Intent intent = new Intent(context, AapiMainActivity.class);

            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Notification noti = new NotificationCompat.Builder(context).setContentTitle("Upcoming Events").setSmallIcon(R.drawable.event)
                    .setContentText("Today " + eventsToday).setContentIntent(pIntent).setOngoing(false).getNotification();
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(1, noti);
        }

    }

    /**
     * smsCount is the size of the deduplicated message set. The optional sound plays the default
     * notification ringtone directly, apart from the notification.
     */
    private void showSMSNotification(int smsCount) {
        if (smsCount > 0) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(context, AapiMainActivity.class);

            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (CommonUtils.getBooleanPreference(context, R.string.PREF_NOTIFY_SMS_SENDING)) {
                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, sound);
                if (r != null) {
                    r.play();
                }
            }

            Notification noti = new NotificationCompat.Builder(context).setContentTitle("Aapi Sending Message").setSmallIcon(R.drawable.ic_action_send)
                    .setContentIntent(pIntent).setContentText("Sending " + smsCount + " Message").getNotification();
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(1, noti);
        }
    }

    /**
     * The fixed request code and FLAG_UPDATE_CURRENT make each call replace the previously armed
     * alarm, so only one is pending at a time. RTC does not wake a sleeping device; the alarm is
     * delivered when the device next wakes.
     */
    public void registerNext(Calendar cal) {
        Intent i = new Intent(context, SendSMSService.class);
        i.setAction("AapiSchedular");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
        context.log("Registering Alarm " + cal.getTime());
        am.set(AlarmManager.RTC, cal.getTimeInMillis(), pi);
    }

    /**
     * Force skips the autoSend, auto and quota checks, but empty numbers and empty texts are
     * always refused. Refused triggers are marked F with a reason, and a false return from the
     * status update re-arms the alarm. Accepted messages are collected and sent together at the
     * end.
     */
    public void executeTriggers(List<Trigger> triggers, boolean withNotification, boolean force) {
        context.log("Found " + triggers.size() + " Triggers");
        if (!triggers.isEmpty()) {
            // The set deduplicates by number and text, so when two triggers produce the same text
            // for the same number, only the first trigger's id is kept and sent.
            Set<SMS> messages = new HashSet<>();

            Calendar today = Calendar.getInstance();
            // The remaining quota is read from the database once, against maxMessageLimit
            // (preference, default 100), and counts down with each message of this batch.
            int quota = this.maxMessageLimit - getDbService().selSMSCount(today.getTime());

            for (Trigger t : triggers) {

                // Triggers that are not auto-send are skipped without a status change and stay
                // pending.
                if (!force && !t.isAutoSend()) {
                    context.log(t.getContact() + " AutoSend=" + t.isAutoSend() + " Force =" + force);
                    continue;
                }

                // Group triggers skip this check because their numbers come from the group's
                // members.
                if (!t.getContact().isGroup() && TextUtils.isEmpty(t.getContact().getContactNo())) {
                    if (!getDbService().updateTriggerStatus(t.getId(), Calendar.getInstance().getTime(), ExecutionStatus.F, "Empty Number", 0)) {
                        this.registerNextAlarm();
                    }
                    continue;
                }

                if (CommonUtils.isEmpty(t.getSms())) {
                    if (!getDbService().updateTriggerStatus(t.getId(), Calendar.getInstance().getTime(), ExecutionStatus.F, "Empty Msg", 0)) {
                        this.registerNextAlarm();
                    }
                    continue;
                }

                if (!force && !auto) {
                    if (!getDbService().updateTriggerStatus(t.getId(), Calendar.getInstance().getTime(), ExecutionStatus.F, "Aapi is OFF", 0)) {
                        this.registerNextAlarm();
                    }
                    continue;
                }

                // The quota is checked once per trigger but reduced once per recipient, so a group
                // trigger accepted with a quota of 1 still sends to all its members.
                if (!force && quota <= 0) {
                    if (!getDbService().updateTriggerStatus(t.getId(), Calendar.getInstance().getTime(), ExecutionStatus.F, "SMS Limit Over", 0)) {
                        this.registerNextAlarm();
                    }
                    continue;
                }

                if (t.getContact().isGroup()) {

                    // Members without a number are only logged, and the trigger is not marked for
                    // them.
                    List<Contact> contacts = getDbService().findContactByGroupId(t.getContact().getId());
                    context.log(contacts.size() + " Contact found in group  " + t.getContact().getContact());
                    for (Contact c : contacts) {
                        if (TextUtils.isEmpty(c.getContactNo())) {
                            context.log("Skiping for   " + c.getContact() + "  " + t.getId() + " " + t.getEventName() + " " + c.getContact() + " "
                                    + CommonUtils.formatDateForDisplay(t.getDueOn()) + " " + CommonUtils.formatTimeForDisplay(context, t.getDueTime()));
                            continue;
                        }

                        // This date is the trigger's due date in display form, unlike the event
                        // date used when the trigger was created; it matters only for a date
                        // placeholder still left in the text.
                        Map<String, String> param = new HashMap<>();
                        if (!StringUtils.isEmpty(c.getContact())) {
                            param.put("name", c.getContact());
                            param.put("firstname", StringUtils.substringBefore(c.getContact(), " "));
                            param.put("lastname", StringUtils.substringAfterLast(c.getContact(), " "));
                        }

                        param.put("date", CommonUtils.formatDateForDisplay(t.getDueOn()));
                        // Resolves the name and date placeholders left unresolved at creation,
                        // such as those of a group trigger.
                        String sms = parseNameParam(t.getSms(), param);

                        // the results are discarded, the message is sent as parsed
                        sms.toUpperCase().replace("@NAME ", "");
                        sms.toUpperCase().replace("@FIRSTNAME ", "");
                        sms.toUpperCase().replace("@LASTNAME ", "");
                        sms.toUpperCase().replace("@DATE ", "");

                        // Every member's message carries the group trigger's id, so all members
                        // share one status record.
                        messages.add(new SMS(t.getId(), c.getContactNo(), sms));
                        quota = quota - 1;
                    }
                } else {
                    context.log("Sending msg  " + t.getId() + " " + t.getEventName() + " " + t.getContact().getContact() + " " + CommonUtils.formatDateForDisplay(t.getDueOn())
                            + " " + CommonUtils.formatTimeForDisplay(context, t.getDueTime()));
                    Map<String, String> param = new HashMap<>();
                    if (!StringUtils.isEmpty(t.getContact().getContact())) {
                        param.put("name", t.getContact().getContact());
                        param.put("firstname", StringUtils.substringBefore(t.getContact().getContact(), " "));
                        param.put("lastname", StringUtils.substringAfterLast(t.getContact().getContact(), " "));
                    }

                    param.put("date", CommonUtils.formatDateForDisplay(t.getDueOn()));
                    String sms = parseNameParam(t.getSms(), param);

                    // the results are discarded, the message is sent as parsed
                    sms.toUpperCase().replace("@NAME ", "");
                    sms.toUpperCase().replace("@FIRSTNAME ", "");
                    sms.toUpperCase().replace("@LASTNAME ", "");
                    sms.toUpperCase().replace("@DATE ", "");

                    messages.add(new SMS(t.getId(), t.getContact().getContactNo(), sms));
                    quota = quota - 1;
                }
            }

            // Sends even when nothing was accepted; with an empty set no notification is shown and
            // only the widget refresh happens.
            sendMsg(messages, withNotification);
        }
    }

    private String parseParam(DbInvoker dbService, Trigger trigger, String template, Map<String, String> params) {

        StringBuilder builder = new StringBuilder(template);
        int index = builder.indexOf("@");

        int step = 0;
        while (true) {
            index = builder.indexOf("@", index);
            // The step limit caps the work per message: a sixth placeholder is left as written.
            if (index < 0 || step >= 5) {
                break;
            }
            step++;
            int len = builder.length();

            boolean found = false;

            for (String s : params.keySet()) {
                String key = "@" + s;
                // Skips keys that would run past the end of the text, so subSequence stays in
                // bounds.
                if (len < (key.length() + index)) {
                    continue;
                }
                // Matching is by prefix, so "@name" also matches the start of "@names" and leaves
                // the trailing "s".
                if (key.equalsIgnoreCase(builder.subSequence(index, key.length() + index).toString())) {
                    if (params.containsKey(s)) {
                        String value = params.get(s);
                        builder.replace(index, key.length() + index, value);
                        index = index + value.length();
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                if (tmplGroups == null) {
                    tmplGroups = dbService.getSMSGroups();
                }

                for (String s : tmplGroups) {
                    String key = "@" + s;
                    if (len < (key.length() + index)) {
                        continue;
                    }
                    if (key.equalsIgnoreCase(builder.subSequence(index, key.length() + index).toString())) {
                        // A group with no available quote returns null, leaving the placeholder in
                        // place; the index then moves past it.
                        SmsTmpl quote = dbService.getRandomQuote(trigger.getSchId(), s);
                        if (quote != null) {
                            String value = quote.getTemplate();
                            builder.replace(index, key.length() + index, value);
                            trigger.setQuoteId(quote.getId());
                            index = index + value.length();
                            found = true;
                            break;
                        }
                    }
                }
            }

            // Moving one past an unmatched '@' lets the next indexOf find the following one
            // instead of looping on the same spot.
            if (!found) {
                index++;
            }
        }
        return builder.toString();
    }

    /**
     * Same scan and five-'@' limit as parseParam, but it uses only the given parameters, never
     * template groups, and needs no database.
     */
    private String parseNameParam(String template, Map<String, String> params) {
        StringBuilder builder = new StringBuilder(template);
        int index = builder.indexOf("@");

        int step = 0;
        while (true) {
            index = builder.indexOf("@", index);
            if (index < 0 || step >= 5) {
                break;
            }
            step++;
            int len = builder.length();

            boolean found = false;

            for (String s : params.keySet()) {
                String key = "@" + s;
                if (len < (key.length() + index)) {
                    continue;
                }
                if (key.equalsIgnoreCase(builder.subSequence(index, key.length() + index).toString())) {
                    if (params.containsKey(s)) {
                        String value = params.get(s);
                        builder.replace(index, key.length() + index, value);
                        index = index + value.length();
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                index++;
            }
        }
        return builder.toString();
    }

    /**
     * For each message, splits the text into SMS parts, attaches one sent-report intent per part
     * carrying the trigger id and number, hands them to SmsManager, and records status S with the
     * part count at once. The receiver registered below can later change that status to F.
     */
    public void sendMsg(Set<SMS> messages, boolean withNotification) {
        final SmsManager smsMgr = SmsManager.getDefault();

        if (withNotification) {
            showSMSNotification(messages.size());
        }

        for (final SMS sms : messages) {
            // Splits text longer than one SMS: a 200-character GSM-7 text becomes two parts.
            ArrayList<String> msgParts = smsMgr.divideMessage(sms.getMsg());

            ArrayList<PendingIntent> pendingIntents = new ArrayList<>();
            for (int i = 0; i < msgParts.size(); i++) {
                Intent intent = new Intent("com.garvitro.aapi.sms.send");
                intent.putExtra("_id", sms.getId());
                intent.putExtra("number", sms.getNumber());

                PendingIntent pi = PendingIntent.getBroadcast(context, sms.getId(), intent, PendingIntent.FLAG_ONE_SHOT);
                pendingIntents.add(pi);
            }

            smsMgr.sendMultipartTextMessage(sms.getNumber(), null, msgParts, pendingIntents, null);

            // S is written when the message is handed over, not when a report arrives; a false
            // return re-arms the alarm.
            if (!getDbService().updateTriggerStatus(sms.getId(), Calendar.getInstance().getTime(), ExecutionStatus.S, null, msgParts.size())) {
                this.registerNextAlarm();
            }

            // The copy into the sent box runs on its own thread, so the send loop does not wait
            // for the provider.
            if (CommonUtils.getBooleanPreference(context, R.string.PREF_INSERT_SMS_SENT)) {
                asyncSaveToContentProvider(context, sms.getNumber(), sms.getMsg());
            }

            context.log("Registering Receiver " + sms.getId() + "  " + sms.getNumber());

            // One receiver is registered per message, and every receiver hears every broadcast on
            // this action. A receiver handles only its own message's report: it records an error
            // code as F, leaves S for other result codes, and then unregisters.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent intent) {
                    int id = intent.getIntExtra("_id", -1);

                    context.log("Received Receiver for id " + id + " " + intent.getStringExtra("number"));

                    String errorMsg = null;

                    // Broadcasts for other messages are ignored, and this receiver stays
                    // registered until its own id arrives.
                    if (id == sms.getId()) {
                        // Any result code not listed here, including success, falls to the default
                        // case and leaves the status at S. The error text carries at most 30
                        // characters of the result data.
                        switch (getResultCode()) {
                            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                errorMsg = "ERROR_GENERIC_FAILURE- " + StringUtils.left(getResultData(), 30);
                                break;
                            case SmsManager.RESULT_ERROR_RADIO_OFF:
                                errorMsg = "ERROR_RADIO_OFF" + StringUtils.left(getResultData(), 30);
                                break;
                            case SmsManager.RESULT_ERROR_NO_SERVICE:
                                errorMsg = "ERROR_NO_SERVICE " + StringUtils.left(getResultData(), 30);
                                break;
                            case SmsManager.RESULT_ERROR_NULL_PDU:
                                errorMsg = "ERROR_NO_PDU " + StringUtils.left(getResultData(), 30);
                                break;
                            default:
                                break;
                        }

                        if (errorMsg != null) {
                            try {
                                // The receiver opens and releases its own connection under its own
                                // hash code, separate from the sender's.
                                SMSTrigger.this.context.getDbService(this.hashCode()).updateTriggerStatus(id, null, ExecutionStatus.F, errorMsg, 0);
                            } catch (Exception e) {
                                SMSTrigger.this.context.log("Fail to update " + id);
                                Log.e("aapi", "Fail to receive broadcast", e);
                            } finally {
                                context.releaseConnection(this.hashCode());
                            }
                        }
                        // Unregisters after the first report for its id, so reports for the
                        // remaining parts of a multipart message reach no receiver for that id.
                        context.unregisterReceiver(this);
                    }

                }
            }, new IntentFilter("com.garvitro.aapi.sms.send"));
        }

        this.updateAppWidget();
    }

    /**
     * Sends an update broadcast with every widget id of the provider, so each placed widget is
     * asked to redraw.
     */
    public void updateAppWidget() {
        Intent intent = new Intent(context, AapiWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AapiWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /**
     * One outgoing message: the trigger id, the destination number and the final text.
     */
    public static class SMS {

        /**
         * Equality uses the number and text but not the trigger id, which is what collapses
         * duplicates in the set built by executeTriggers; number must be non-null.
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;

            if (o instanceof SMS) {
                SMS sms = (SMS) o;
                if (this.number.equals(sms.number) && StringUtils.equals(this.msg, sms.getMsg())) {
                    result = true;
                }
            }
            return result;
        }

        /**
         * Hashing on the number alone stays consistent with equals, since equal messages share a
         * number.
         */
        @Override
        public int hashCode() {
            return this.number.hashCode();
        }

        private final String number;
        private final String msg;
        private final int id;

        public SMS(int id, String number, String msg) {
            this.id = id;
            this.number = number;
            this.msg = msg;
        }

        public String getNumber() {
            return number;
        }

        public String getMsg() {
            return msg;
        }

        public int getId() {
            return id;
        }

    }

    /**
     * Runs the insert on a new thread. Any exception is logged and never reaches the caller.
     */
    private static void asyncSaveToContentProvider(final Context context, final String address, final String body) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    saveToSMSProvider(context, address, body);
                } catch (Exception e) {
                    Log.e("com.garvitro.aapi", e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Stores the message as already read under the sent-messages path.
     */
    protected static void saveToSMSProvider(Context context, String address, String body) {
        ContentValues values = new ContentValues();

        values.clear();
        values.put("address", address);
        values.put("body", body);
        values.put("read", "1");

        context.getContentResolver().insert(Uri.parse(SMS_SENT_CONTENT_URI), values);
    }

    /**
     * Returns the next due date for a schedule, or null once today is past stopDate or no matching
     * day is found. The schedule's time of day comes from time2 if set, otherwise time1, and
     * isPassed uses it to decide whether today still counts.
     */
    public static Date nextOccurance(TriggerType type, String trigger, Date date, Date time1, Date time2, Date stopDate) {
        Date result;
        Calendar today = Calendar.getInstance();

        if (stopDate != null && CommonUtils.compare(today.getTime(), stopDate) > 0) {
            result = null;
        } else {
            Calendar eventDate = (Calendar) today.clone();
            // eventDate starts as the stored event date, keeping its time of day.
            eventDate.setTime(date);

            Calendar timing = null;
            if (time1 != null || time2 != null) {
                timing = Calendar.getInstance();
                if (time2 != null) {
                    timing.setTime(time2);
                } else {
                    timing.setTime(time1);
                }
            }

            switch (type) {
                case ONCE:
                    // A one-time event returns its date unchanged, even when it is in the past.
                    return eventDate.getTime();
                case DAILY:
                    // A daily event whose start has passed moves to today, or to tomorrow once
                    // today's time is past.
                    if (isPassed(eventDate.getTime(), timing)) {
                        if (isPassed(today.getTime(), timing)) {
                            today.add(Calendar.DAY_OF_YEAR, 1);
                        }

                        return today.getTime();
                    }
                    return eventDate.getTime();
                case WEEKLY:
                    // For a weekly schedule, the trigger holds comma-separated Calendar weekday
                    // numbers, Sunday being 1.
                    if (TextUtils.isEmpty(trigger)) {
                        return null;
                    }

                    // The search starts from the later of the event date and today.
                    if (CommonUtils.compare(today, eventDate) > 0) {
                        eventDate.setTime(today.getTime());
                    }
                    String[] tokens = trigger.split(",");
                    List<Integer> weekDays = new ArrayList<Integer>();

                    for (String t : tokens) {
                        weekDays.add(CommonUtils.toInt(t));
                    }

                    // Eight checks cover every weekday plus the same weekday a week later. With
                    // "2,4" (Monday, Wednesday) starting on a Tuesday, it returns Wednesday.
                    for (int i = 0; i <= 7; i++) {
                        if (weekDays.contains(eventDate.get(Calendar.DAY_OF_WEEK))) {
                            if (!isPassed(eventDate.getTime(), timing)) {
                                return eventDate.getTime();
                            } else {
                                eventDate.add(Calendar.DAY_OF_YEAR, 1);
                            }
                        } else {
                            eventDate.add(Calendar.DAY_OF_YEAR, 1);
                        }
                    }

                    break;
                case MONTHLY:
                    // For a monthly schedule, the trigger holds Calendar month numbers, January
                    // being 0, and the event keeps its day of month.
                    if (TextUtils.isEmpty(trigger)) {
                        return null;
                    }

                    if (CommonUtils.compare(today, eventDate) > 0) {
                        // Moves the event's day of month into today's month and year. The default
                        // lenient Calendar rolls the 31st of a 30-day month into the next month.
                        int dayOfMonth = eventDate.get(Calendar.DAY_OF_MONTH);
                        eventDate.setTime(today.getTime());
                        eventDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    }
                    tokens = trigger.split(",");
                    List<Integer> months = new ArrayList<Integer>();

                    for (String t : tokens) {
                        months.add(CommonUtils.toInt(t));
                    }

                    // Thirteen checks cover every month plus the same month a year later;
                    // advancing with add keeps the day of month where that month allows it.
                    for (int i = 0; i <= 12; i++) {
                        if (months.contains(eventDate.get(Calendar.MONTH))) {
                            if (!isPassed(eventDate.getTime(), timing)) {
                                return eventDate.getTime();
                            } else {
                                eventDate.add(Calendar.MONTH, 1);
                            }
                        } else {
                            eventDate.add(Calendar.MONTH, 1);
                        }
                    }
                    break;
                case YRLY:
                    // A passed yearly event moves to its month and day in the current year, and
                    // one more year if that date has also passed.
                    if (isPassed(eventDate.getTime(), timing)) {
                        int month = eventDate.get(Calendar.MONTH);
                        int day = eventDate.get(Calendar.DAY_OF_MONTH);

                        eventDate.setTime(today.getTime());
                        eventDate.set(Calendar.MONTH, month);
                        eventDate.set(Calendar.DAY_OF_MONTH, day);
                    }
                    if (isPassed(eventDate.getTime(), timing)) {
                        eventDate.add(Calendar.YEAR, 1);
                    }
                    return eventDate.getTime();
                default:
                    break;
            }

            result = null;
        }
        return result;
    }

    /**
     * Builds the timing from time2, or from time1 when time2 is absent, then applies the same test
     * as the Calendar overload below.
     */
    public static boolean isPassed(Date triggerDate, Date time1, Date time2) {
        boolean result = true;

        Calendar timing = null;
        if (time1 != null || time2 != null) {
            timing = Calendar.getInstance();
            if (time2 != null) {
                timing.setTime(time2);
            } else {
                timing.setTime(time1);
            }
        }
        Calendar currentTime = Calendar.getInstance();

        boolean dueToday = CommonUtils.isToday(triggerDate);

        if (dueToday && timing != null) {
            if (toMinutes(currentTime) > toMinutes(timing)) {
                result = true;
            } else {
                result = false;
            }
        } else if (CommonUtils.compare(triggerDate, currentTime.getTime()) >= 0) {
            result = false;
        }
        return result;
    }

    /**
     * For a date that is today with a timing, it is passed once the current minute of the day is
     * later than the timing's: with 18:00, it is false at 18:00 and true at 18:01. Otherwise it is
     * not passed when CommonUtils.compare(triggerDate, now) is zero or more, and passed in every
     * other case.
     */
    public static boolean isPassed(Date triggerDate, Calendar timing) {
        boolean result = true;

        Calendar currentTime = Calendar.getInstance();

        boolean dueToday = CommonUtils.isToday(triggerDate);
        if (dueToday && timing != null) {
            if (toMinutes(currentTime) > toMinutes(timing)) {
                result = true;
            } else {
                result = false;
            }
        } else if (CommonUtils.compare(triggerDate, currentTime.getTime()) >= 0) {
            result = false;
        }
        return result;
    }

}
