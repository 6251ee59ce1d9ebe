/*
 * Names the two kinds of value an input can hold: a number or text.
 */
package com.garvitro.aapi.model;

public enum InputType {
    NUMBER, TEXT
}
