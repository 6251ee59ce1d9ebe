/*
 * Maps days of the week to the 1-based numbers java.util.Calendar uses for Sunday through
 * Saturday, and reads day names from the app's date formatter at that index, so displayed names
 * follow the formatter rather than fixed text.
 */
package com.garvitro.aapi.model;

import com.garvitro.aapi.app.App;

public enum Weeks {
    SUN(1),
    MON(2),
    TUE(3),
    WED(4),
    THU(5),
    FRI(6),
    SAT(7);

    private final int index;

    Weeks(int index) {
        this.index = index;
    }

    /**
     * Returns null for a null id or one outside 1 to 7.
     */
    public static Weeks getById(Integer id) {
        if(id != null) {
            for (Weeks acc : values()) {
                if (acc.getIndex() == id)
                    return acc;
            }
        }
        return null;
    }

    public static Weeks getByShortName(String lbl) {
        if(lbl != null) {
            for (Weeks acc : values()) {
                if (acc.getShort().equalsIgnoreCase(lbl))
                    return acc;
            }
        }
        return null;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Sunday (1) and Saturday (7) are the weekend; isWeekEnd is the exact complement of this
     * check.
     */
    public boolean isWeekDay(){
        return index != 1 && index != 7;
    }

    public boolean isWeekEnd(){
        return index == 1 || index == 7;
    }

    public String getShort() {
        return App.getDateFormatter().getShortWeekdays()[index];
    }

    public String getLong() {
        return App.getDateFormatter().getWeekdays()[index];
    }

    @Override
    public String toString() {
        return getLong();
    }
}
