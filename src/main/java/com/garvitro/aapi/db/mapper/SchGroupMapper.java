/*
 * Collapses rows of (name, number, earliest due date, event, count) into one SchGroup per person,
 * keyed case-insensitively by name, or by number when the name is empty. Each group keeps the
 * earliest due date, the events due on that date and the total count, and the result is sorted by
 * SchGroup's natural order. The map is an instance field, so a reused mapper carries groups over
 * from earlier calls.
 */
package com.garvitro.aapi.db.mapper;

import android.database.Cursor;

import com.garvitro.aapi.fragement.SchFragment;
import com.garvitro.aapi.fragement.SchFragment.SchGroup;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchGroupMapper extends DbMapper<SchGroup> {

	Map<String, SchGroup> map = new HashMap<String, SchGroup>();

	@Override
	protected List<SchGroup> doMap(Cursor rs) {
		while (rs.moveToNext()) {
			String name = getString(rs, 0);
			String no = getString(rs, 1);
			String key;
			if (CommonUtils.isEmpty(name)) {
				key = no;
			} else {
				key = name;
			}
			// Rows with neither a name nor a number are skipped, as are rows with no due date.
			if (key != null) {
				Date next = getDate(rs, 2);
				String event = getString(rs, 3);
				int count = getInt(rs, 4, 0);
				if (next != null) {
					SchGroup g = map.get(key.toUpperCase());
					if (g != null) {
						// Example: a group holds "Birthday" on the 5th; a row "Anniversary" on the
						// 5th makes it "Birthday Anniversary", a row on the 3rd replaces both date
						// and event, and a row on the 9th changes neither. The count is added in
						// all three cases.
						if (CommonUtils.compare(g.getEventDate(), next) == 0) {
							if (!g.getEvent().toUpperCase().contains(event.toUpperCase())) {
								g.setEvent(g.getEvent() + " " + event);
							}
						} else if (CommonUtils.compare(g.getEventDate(), next) > 0) {
							g.setEventDate(next);
							g.setEvent(event);
						}
					} else {
						g = new SchGroup();
						g.setDisplayName(key);
						g.setEvent(event);
						g.setEventDate(next);
						map.put(key.toUpperCase(), g);
					}
					g.setChildCount(g.getChildCount() + count);
				}
			}
		}
		List<SchGroup> lst = new ArrayList<SchFragment.SchGroup>(map.values());
		Collections.sort(lst);
		return lst;
	}

}
