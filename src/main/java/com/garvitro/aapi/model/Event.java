/*
 * Bean for one event_master row. dbBinding sets the table and writes the name column, and the id
 * comes from BasicBean.
 */
package com.garvitro.aapi.model;

import com.garvitro.aapi.db.invoker.ContentHolder;

/**
 * An event label (table event_master), such as "Birthday".
 */
public class Event extends BasicBean {
	private String name;

	@Override
	public void dbBinding(ContentHolder holder) {
		super.dbBinding(holder);
		holder.setTable("event_master");
		holder.getValues().put("name", getName());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
