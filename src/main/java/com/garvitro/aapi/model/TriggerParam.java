package com.garvitro.aapi.model;

import java.util.Date;

/**
 * A due-date window for trigger searches; a null side is open.
 */
public class TriggerParam {
	private Date minDate;
	private Date maxDate;

	public Date getMinDate() {
		return minDate;
	}

	public void setMinDate(Date minDate) {
		this.minDate = minDate;
	}

	public Date getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(Date maxDate) {
		this.maxDate = maxDate;
	}
}
