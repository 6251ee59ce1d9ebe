/*
 * Maps the twelve months to zero-based indexes, matching java.util.Calendar month numbers, and
 * reads their short and long names from the app's date formatter at that index, so displayed names
 * follow the formatter rather than fixed text.
 */
package com.garvitro.aapi.model;

import com.garvitro.aapi.app.App;

public enum Months {
    JAN(0),
    FEB(1),
    MAR(2),
    APR(3),
    MAY(4),
    JUN(5),
    JUL(6),
    AUG(7),
    SEP(8),
    OCT(9),
    NOV(10),
    DEC(11);

    private final int index;

    Months(int index) {
        this.index = index;
    }

    /**
     * Returns null rather than a default for a null id or one outside 0 to 11.
     */
    public static Months getById(Integer id) {
        if (id != null) {
            for (Months acc : values()) {
                if (acc.getIndex() == id)
                    return acc;
            }
        }
        return null;
    }

    /**
     * Matches case-insensitively against the formatter's short names, so the text must be in the
     * formatter's language.
     */
    public static Months getByShortName(String lbl) {
        if (lbl != null) {
            for (Months acc : values()) {
                if (acc.getShort().equalsIgnoreCase(lbl))
                    return acc;
            }
        }
        return null;
    }

    public int getIndex() {
        return index;
    }

    public String getShort() {
        return App.getDateFormatter().getShortMonths()[index];
    }

    public String getLong() {
        return App.getDateFormatter().getMonths()[index];
    }

    @Override
    public String toString() {
        return getLong();
    }
}
