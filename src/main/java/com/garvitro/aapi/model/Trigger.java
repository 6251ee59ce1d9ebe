/*
 * Records one scheduled or sent SMS: when it is due, which schedule and contact it came from, its
 * text, and how execution went. dbBinding writes every field to table trigger, converting dates
 * and times through the inherited formatters, the status to its numeric id and the contact to its
 * id. compareTo orders triggers by due date and then by formatted due time.
 */
package com.garvitro.aapi.model;

import com.garvitro.aapi.db.invoker.ContentHolder;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.Date;

public class Trigger extends BasicBean implements Comparable<Trigger> {

    private Date dueOn;
    private Date dueTime;
    /**
     * Stored as its ExecutionStatus id; reading an unknown or null id back through
     * ExecutionStatus.getById yields D.
     */
    private ExecutionStatus status;

    private Date executionDate;
    private Date executionTime;
    private String errorMsg;
    /**
     * May be null; getSmsCount reports null as 0, and dbBinding reads through it, so sms_count is
     * never written as null.
     */
    private Integer smsCount;

    private Integer schId;
    private String eventName;

    private Contact contact;
    private String sms;

    private Integer quoteId;

    private boolean autoSend;

    @Override
    public void dbBinding(ContentHolder holder) {
        super.dbBinding(holder);

        holder.setTable("trigger");
        holder.getValues().put("sch_id", getSchId());
        holder.getValues().put("due_on", formatDate(getDueOn()));
        holder.getValues().put("due_time", formatTime(getDueTime()));
        holder.getValues().put("event_name", getEventName());
        // Status and contact must both be set before saving, as their ids are read without null
        // checks.
        holder.getValues().put("status", getStatus().getId());
        holder.getValues().put("contact_id", getContact().getId());
        holder.getValues().put("sms", getSms());

        holder.getValues().put("execution_date", formatDate(getExecutionDate()));
        holder.getValues().put("execution_time", formatTime(getExecutionTime()));
        holder.getValues().put("quote_id", getQuoteId());
        holder.getValues().put("error_msg", getErrorMsg());

        holder.getValues().put("auto_send", isAutoSend() ? 1 : 0);
        holder.getValues().put("sms_count", getSmsCount());
    }

    public Date getDueOn() {
        return dueOn;
    }

    public void setDueOn(Date dueOn) {
        this.dueOn = dueOn;
    }

    public Date getDueTime() {
        return dueTime;
    }

    public void setDueTime(Date dueTime) {
        this.dueTime = dueTime;
    }

    public ExecutionStatus getStatus() {
        return status;
    }

    public void setStatus(ExecutionStatus status) {
        this.status = status;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Date getExecutionDate() {
        return executionDate;
    }

    public void setExecutionDate(Date executionDate) {
        this.executionDate = executionDate;
    }

    public Date getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Date executionTime) {
        this.executionTime = executionTime;
    }

    public String getSms() {
        return sms;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public Integer getSchId() {
        return schId;
    }

    public void setSchId(Integer schId) {
        this.schId = schId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Integer getQuoteId() {
        return quoteId;
    }

    public void setQuoteId(Integer quoteId) {
        this.quoteId = quoteId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public boolean isAutoSend() {
        return autoSend;
    }

    public void setAutoSend(boolean autoSend) {
        this.autoSend = autoSend;
    }

    public Integer getSmsCount() {
        return smsCount == null ? 0 : smsCount;
    }

    public void setSmsCount(Integer smsCount) {
        this.smsCount = smsCount;
    }

    @Override
    public int compareTo(Trigger another) {
        // Both due dates must be non-null. Only when the dates are equal are the times compared,
        // as the text CommonUtils.formatTime produces, so times order by that text's string order.
        int result = getDueOn().compareTo(another.getDueOn());
        if (result == 0) {
            result = CommonUtils.formatTime(getDueTime()).compareTo(CommonUtils.formatTime(another.getDueTime()));
        }
        return result;
    }
}
