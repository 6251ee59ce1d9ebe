/*
 * Holds one SMS schedule: its repeat type, trigger text and times, event date, message template,
 * contacts and stop date. dbBinding is the save path: it first recomputes nextDue through
 * SMSTrigger.nextOccurance from the current type, trigger, event date, times and stop date, then
 * writes the columns of table sch, so the stored next_due matches the fields at save time.
 * compareTo orders schedules by that next due date.
 */
package com.garvitro.aapi.model;

import com.garvitro.aapi.activity.SMSTrigger;
import com.garvitro.aapi.db.invoker.ContentHolder;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Sch extends BasicBean implements Comparable<Sch> {
    private TriggerType type;
    private String trigger;

    private Date nextDue;

    private String uid;

    // time with trigger-type
    private Date time1;
    private Date time2;

    // date 
    private Date startFrom;
    private Date stopDate;
    private Date upto;

    // sms content
    private String tmpl;
    /**
     * Written unchanged to the status column; a new schedule starts at 0.
     */
    private int status = 0;
    private boolean autoSend = true;
    /**
     * Written unchanged to the remind_before column.
     */
    private int reminder = 0;

    // event
    private String eventName;
    private Date eventDate;

    // contact
    private final Set<Contact> contacts = new HashSet<>();

    @Override
    public void dbBinding(ContentHolder holder) {
        super.dbBinding(holder);

        // Must run before the puts below, because next_due is read from the field this call sets;
        // without it a stale or null nextDue would be stored.
        calculateNextDue();

        holder.setTable("sch");
        holder.getValues().put("event_name", getEventName());
        // A type must be set before saving, since getId is called on it with no null check.
        holder.getValues().put("trigger_type", getType().getId());
        holder.getValues().put("trigger", getTrigger());
        holder.getValues().put("trigger_time1", formatTime(getTime1()));
        holder.getValues().put("trigger_time2", formatTime(getTime2()));
        holder.getValues().put("tmpl", getTmpl());
        holder.getValues().put("status", getStatus());
        holder.getValues().put("event_date", CommonUtils.format(getEventDate()));
        // getStartFrom substitutes the current time when unset, so a schedule saved without a
        // start date stores the moment of saving.
        holder.getValues().put("start_from", formatDate(getStartFrom()));
        holder.getValues().put("auto_send", isAutoSend() ? 1 : 0);
        holder.getValues().put("remind_before", getReminder());
        holder.getValues().put("next_due", formatDate(getNextDue()));
        holder.getValues().put("stop_date", formatDate(getStopDate()));
    }

    private void calculateNextDue() {
        setNextDue(SMSTrigger.nextOccurance(
                getType(),
                getTrigger(),
                getEventDate(),
                getTime1(), getTime2(),
                getStopDate()));
    }

    public Date getNextDue() {
        return nextDue;
    }

    public void setNextDue(Date nextDue) {
        this.nextDue = nextDue;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public String getTmpl() {
        return tmpl;
    }

    public void setTmpl(String tmpl) {
        this.tmpl = tmpl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public TriggerType getType() {
        return type;
    }

    public void setType(TriggerType type) {
        this.type = type;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public Set<Contact> getContacts() {
        return contacts;
    }

    public void addContact(Contact contact) {
        this.contacts.add(contact);
    }

    public void setContacts(Collection<Contact> contacts) {
        this.contacts.clear();
        this.contacts.addAll(contacts);
    }

    public Date getTime1() {
        return time1;
    }

    public void setTime1(Date time1) {
        this.time1 = time1;
    }

    public Date getTime2() {
        return time2;
    }

    public void setTime2(Date time2) {
        this.time2 = time2;
    }

    public Date getStartFrom() {
        // A null start means now: each call returns a fresh current time without storing it in the
        // field.
        return startFrom == null ? Calendar.getInstance().getTime() : startFrom;
    }

    public void setStartFrom(Date startFrom) {
        this.startFrom = startFrom;
    }

    public boolean isAutoSend() {
        return true;
    }

    public void setAutoSend(boolean autoSend) {
        this.autoSend = autoSend;
    }

    public Date getUpto() {
        return upto;
    }

    public void setUpto(Date upto) {
        this.upto = upto;
    }

    public int getReminder() {
        return reminder;
    }

    public void setReminder(int reminder) {
        this.reminder = reminder;
    }

    /**
     * Null next due dates sort first: null against null gives 0, null against a date gives -1, a
     * date against null gives 1, and otherwise dates compare chronologically. For example, a
     * schedule with no next occurrence comes before one due tomorrow.
     */
    @Override
    public int compareTo(Sch another) {
        return this.nextDue == null ? (another.getNextDue() == null ? 0 : -1) : (another.getNextDue() == null ? 1 : getNextDue().compareTo(another.getNextDue()));
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Date getStopDate() {
        return stopDate;
    }

    public void setStopDate(Date stopDate) {
        this.stopDate = stopDate;
    }
}
