/*
 * Collects the triggers of one date for a history list; add appends without sorting, and the first
 * getTriggers call sorts the list in place by due date and then time.
 */
package com.garvitro.aapi.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TriggerHistoryGroup {

    private Date date;
    private final List<Trigger> triggers = new ArrayList<>();

    /**
     * Set once by getTriggers and not cleared by add, so the list is sorted only on the first
     * read.
     */
    private boolean sorted = false;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getCount() {
        return this.triggers.size();
    }

    public void add(Trigger trigger) {
        this.triggers.add(trigger);
    }

    public List<Trigger> getTriggers(){
        if(!sorted) {
            Collections.sort(this.triggers);
            this.sorted = true;
        }
        return triggers;
    }
}
