/*
 * Seven constants used to tag messages by the kind of item involved.
 */
package com.garvitro.aapi.fragement;

public enum MsgType {
	CONTACTS, EVENT, SCH, TRIGGER, TIME, SMS, CONTACT_GROUP
}
