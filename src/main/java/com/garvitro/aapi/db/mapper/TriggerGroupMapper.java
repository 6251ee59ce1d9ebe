/*
 * Turns each cursor row into a TriggerSearch summary, taking the event name, latest date and count
 * from columns 0, 1 and 2, and keeps the rows in cursor order.
 */
package com.garvitro.aapi.db.mapper;

import android.database.Cursor;

import com.garvitro.aapi.model.TriggerSearch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TriggerGroupMapper extends DbMapper<TriggerSearch> {

	@Override
	protected List<TriggerSearch> doMap(Cursor rs) {
		List<TriggerSearch> lst = new ArrayList<TriggerSearch>();
		
		while (rs.moveToNext()){
			// Fixed column positions mean the query must select the name, the date and the count
			// in this order.
			String eventName = getString(rs,0);
			Date latest = getDate(rs, 1);
			int count = getInt(rs, 2);
			
			TriggerSearch t = new TriggerSearch();
			t.setEventName(eventName);
			t.setLatest(latest);
			t.setCount(count);
			
			lst.add(t);
		}
		
		return lst;
	}

}
