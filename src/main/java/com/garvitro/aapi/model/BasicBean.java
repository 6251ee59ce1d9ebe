package com.garvitro.aapi.model;

import com.garvitro.aapi.db.invoker.ContentHolder;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.Date;

/**
 * A stored row with an integer _id. Subclasses name their table and columns in dbBinding.
 */
public abstract class BasicBean {
	private Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void dbBinding(ContentHolder holder) {
	}

	protected String formatDate(Date date) {
		return date == null ? null : CommonUtils.format(date);
	}

	protected String formatTime(Date time) {
		return time == null ? null : CommonUtils.formatTime(time);
	}
}
