/*
 * Lists the free-text kinds, each pairing a numeric id with a label that toString returns for
 * display.
 */
package com.garvitro.aapi.model;

public enum FreeTextType {
    GENERIC(2, "Generic"),
    ADDRESS(3, "Address");

    private final int id;
    private final String lbl;

    FreeTextType(int id, String lbl) {
        this.id = id;
        this.lbl = lbl;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return lbl;
    }
}
