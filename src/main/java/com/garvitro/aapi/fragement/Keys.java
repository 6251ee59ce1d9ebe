/*
 * String keys shared by these fragments for bundle arguments and intent extras. The contact picker
 * reads its prefilled name from its arguments under CONTACT and returns ids under CONTACT_IDs.
 * Both SMS pickers return their chosen text under SMS.
 */
package com.garvitro.aapi.fragement;

public interface Keys {
	public static final String EVENT_NAME = "eventName";
	public static final String QUOTE = "quote";
	public static final String EID = "eid";
	public static final String TRIGGER = "trigger";
	public static final String SCH_ID = "schid";
	public static final String QUOTE_ID = "quoteId";
	public static final String TRG_TYPE_ID = "trgTypeId";
	public static final String REMINDER = "reminder";
	public static final String QUOTE_GROUP = "quoteGroup";
	public final static String CONTACT_GROUP = "contactgroup";
	public final static String CONTACT = "contact";
	public final static String CONTACT_NO = "contactNo";
	public static final String UID = "uid";
	public static final String TIME1 = "time1";
	public static final String TIME2 = "time2";
	public static final String NO_REMINDER = "noReminder";
	public static final String TRIGGER_ID = "triggerId";
	public static final String DATE = "date";
	public static final String CONTACT_ID = "contactid";
	public final static String RANDOM_MSG = "randomMsg";
	public final static String SMS = "sms";
	public final static String CONTACT_SYNC_TIME = "contactSyncTiming";
	public static final String FB_PERMISSION = "FB_PERMISSION";
	/**
	 * Key for the ArrayList of Integer contact ids that PhoneContactFragment.done puts on the
	 * result intent.
	 */
	public static final String CONTACT_IDs = "contactids";
}
