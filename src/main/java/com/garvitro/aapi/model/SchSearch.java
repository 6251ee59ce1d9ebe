package com.garvitro.aapi.model;

/**
 * A schedule as the Schedules tab lists it, with the name, number and group flag of one contact.
 */
public class SchSearch extends Sch {
	private String contact;
	private String contactNo;
	private boolean group;

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getContactNo() {
		return contactNo;
	}

	public void setContactNo(String contactNo) {
		this.contactNo = contactNo;
	}

	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}
}
