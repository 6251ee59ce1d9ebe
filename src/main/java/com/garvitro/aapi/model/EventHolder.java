/*
 * Groups schedules under one contact: addSchedule appends to a list that getSchedules hands out
 * directly and getCount measures, while toString shows only the contact name.
 */
package com.garvitro.aapi.model;

import java.util.ArrayList;
import java.util.List;

public class EventHolder {
    private String contact;
    private String contactNo;
    /**
     * Final and never replaced, so a list obtained from getSchedules also shows schedules added
     * later.
     */
    private final List<Sch> schedules = new ArrayList<>();

    public List<Sch> getSchedules() {
        return schedules;
    }

    public void addSchedule(Sch sch) {
        schedules.add(sch);
    }

    public int getCount() {
        return schedules.size();
    }

    @Override
    public String toString() {
        return contact;
    }

    public String getContactNo() {
        return contactNo;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }
}
