/*
 * Lists schedule repeat types, each with a numeric id stored in the trigger_type column and a
 * label used as display text.
 */
package com.garvitro.aapi.model;

public enum TriggerType {
    // calendar
    ONCE(1, "No Repeats"),
    DAILY(2, "Repeat Daily"),
    WEEKLY(3, "Repeat Weekly"),
    MONTHLY(4, "Repeat Monthly"),
    YRLY(5, "Repeat Every Year");

    private final int id;
    private final String lbl;

    TriggerType(int id, String lbl) {
        this.id = id;
        this.lbl = lbl;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return lbl;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    /**
     * A null or unknown id, such as 0 or 9, yields DAILY rather than null.
     */
    public static TriggerType getById(Integer id) {
        if (id != null) {
            for (TriggerType acc : values()) {
                if (acc.getId() == id)
                    return acc;
            }
        }
        return DAILY;
    }
}
