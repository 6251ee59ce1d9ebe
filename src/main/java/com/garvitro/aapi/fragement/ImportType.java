/*
 * Two import kinds, SMS and EVENTS, with no behaviour attached.
 */
package com.garvitro.aapi.fragement;

public enum ImportType {
 SMS,EVENTS
}
