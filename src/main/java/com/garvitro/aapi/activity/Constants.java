/*
 * Holds one broadcast action string and the short key strings that other classes share for ids and
 * a date range.
 */
package com.garvitro.aapi.activity;

public interface Constants {
	String TMPL_BROAD_CAST_ACTION = "com.garvitro.aapi.broadcast.tmpl";
	String COMPANY_ID = "cId";

	String PATIENT_ID = "pId";
	String PRESC_ID = "prescId";
	String ACC_ID = "accId";
	String DATE_FROM = "df";
	String DATE_TO = "dt";
	String MEDICINE_ID = "mId";
}
