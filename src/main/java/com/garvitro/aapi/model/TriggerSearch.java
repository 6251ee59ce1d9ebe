/*
 * Represents one event name as a collapsible group in an expandable filter list, carrying a child
 * count and a latest date that are known before its triggers are loaded. loadChilds fills the
 * triggers and marks the group loaded, and getChilds sorts them on the first read after each load.
 * Groups sort by their latest date.
 */
package com.garvitro.aapi.model;

import com.garvitro.aapi.fragement.ExpandableFilterAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TriggerSearch implements ExpandableFilterAdapter.GroupItem<Trigger>, Comparable<TriggerSearch> {

    private String eventName;
    private Date latest;

    private final List<Trigger> triggers = new ArrayList<>();
    /**
     * Set through setCount, apart from the loaded list, so getChildCount and toString can show a
     * total before loadChilds runs.
     */
    private int count = 0;

    private boolean sorted = false;
    private boolean loaded = false;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Date getLatest() {
        return latest;
    }

    public void setLatest(Date latest) {
        this.latest = latest;
    }

    public int getCount() {
        return count;
    }

    /**
     * For example, event "Birthday" with count 3 shows as "Birthday  (3)", with two spaces before
     * the bracket.
     */
    @Override
    public String toString() {
        return eventName + "  (" + count + ")";
    }

    Calendar cal = null;

    /**
     * Both groups need a latest date, since compareTo is called on it directly.
     */
    @Override
    public int compareTo(TriggerSearch another) {
        return this.getLatest().compareTo(another.getLatest());
    }

    @Override
    public boolean isLoaded() {
        return this.loaded;
    }

    @Override
    public List<Trigger> getChilds() {
        if (!sorted) {
            Collections.sort(this.triggers);
            this.sorted = true;
        }
        return triggers;
    }

    /**
     * Replaces any earlier children, to be sorted on the next read, and marks the group as loaded.
     */
    @Override
    public void loadChilds(List<Trigger> collection) {
        this.triggers.clear();
        this.triggers.addAll(collection);
        this.sorted = false;
        this.loaded = true;
    }

    @Override
    public int getChildCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
