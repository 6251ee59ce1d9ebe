/*
 * Plain holder for an event's name, date, description and eid. It is no BasicBean and has no
 * dbBinding, so it is not written through a ContentHolder. toString gives the name, which may be
 * null.
 */
package com.garvitro.aapi.model;

import java.util.Date;

/**
 * A Facebook event as the events tabs list it.
 */
public class FbEvent {
	private String name;
	private Date eventDate;
	private String description;
	private String eid;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEid() {
		return eid;
	}

	public void setEid(String eid) {
		this.eid = eid;
	}

	@Override
	public String toString() {
		return name;
	}
}
