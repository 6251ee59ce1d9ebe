/*
 * Maps each cursor row to a Trigger with a nested Contact, reading 17 columns in a fixed order
 * through one running index. The schedule, due and contact fields come first, followed by the
 * message, the execution result and the auto-send flag.
 */
package com.garvitro.aapi.db.mapper;

import android.database.Cursor;

import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.model.ExecutionStatus;
import com.garvitro.aapi.model.Trigger;

import java.util.ArrayList;
import java.util.List;

public class TriggerMapper extends DbMapper<Trigger> {

	@Override
	protected List<Trigger> doMap(Cursor rs) {
		List<Trigger> result = new ArrayList<Trigger>();
		while (rs.moveToNext()){
			int i=0;
	    	Trigger t = new Trigger();
	    	t.setId(getInt(rs, i++));
	    	// Unlike the id above, the schedule id read passes -1 as a third argument to getInt.
	    	t.setSchId(getInt(rs, i++,-1));
	    	t.setEventName(getString(rs, i++));
	    	t.setDueOn(getDate(rs, i++));
	    	t.setDueTime(getTime(rs, i++));
	    	
	    	// The Contact must be attached here, because the setters that follow reach it through
	    	// getContact().
	    	t.setContact(new Contact());
	    	t.getContact().setId(getInt(rs, i++));
	    	t.getContact().setContact(getString(rs, i++));
	    	t.getContact().setContactNo(getString(rs, i++));
	    	t.getContact().setPhoneId(getInt(rs, i++));
	    	t.getContact().setFbId(getString(rs, i++));
	    	t.getContact().setGroup(getBoolean(rs, i++));
	    	
	    	t.setSms(getString(rs, i++));
	    	t.setExecutionDate(getDate(rs, i++));
	    	t.setExecutionTime(getTime(rs, i++));
	    	// The stored integer is turned into an ExecutionStatus by its id.
	    	t.setStatus(ExecutionStatus.getById(getInt(rs, i++)));
	    	t.setErrorMsg(getString(rs, i++));
	    	
	    	t.setAutoSend(getBoolean(rs, i++));
	    	
	    	result.add(t);
		}
		
		return result;
	}

}
