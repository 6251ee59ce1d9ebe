/*
 * Enumerates the delivery states of a trigger, each with a numeric id used for storage, a display
 * label and a display colour.
 */
package com.garvitro.aapi.model;

import android.graphics.Color;

public enum ExecutionStatus {
    D(0, "Draft"),
    S(1, "Sent"),
    F(2, "Fail"),
    P(3, "Posted");

    private final int id;
    private final String lbl;

    ExecutionStatus(int id, String lbl) {
        this.id = id;
        this.lbl = lbl;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return lbl;
    }

    /**
     * Searches the constants in order by id; a null or unknown id, such as 7, falls back to D
     * rather than null.
     */
    public static ExecutionStatus getById(Integer id) {
        if (id != null) {
            for (ExecutionStatus acc : values()) {
                if (acc.getId() == id)
                    return acc;
            }
        }
        return D;
    }

    /**
     * P has no case of its own and takes the default black.
     */
    public int getColor(){
        switch(this){
            case D: return Color.rgb(255,165,0);
            case S: return Color.BLUE;
            case F: return Color.RED;
            default: return Color.BLACK;
        }
    }
}
