/*
 * Maps (id, name) rows such as those from sel_event into Event objects, one per row.
 */
package com.garvitro.aapi.db.mapper;

import android.database.Cursor;

import com.garvitro.aapi.model.Event;

import java.util.ArrayList;
import java.util.List;

public class EventMapper extends DbMapper<Event> {

	@Override
	protected List<Event> doMap(Cursor rs) {
		List<Event> lst = new ArrayList<Event>();
		while (rs.moveToNext()) {
			Integer eventId = getInt(rs, 0);
			Event e = new Event();
			e.setId(eventId);
			e.setName(getString(rs, 1));
			lst.add(e);
		}
		return lst;
	}

}
