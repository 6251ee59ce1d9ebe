/*
 * Folds the schedule-contact rows of sel_sch into one Sch per schedule id. Schedule fields come
 * from the first row seen for that id, and nextDue is computed once from the trigger type,
 * trigger, event date and stop date through SMSTrigger.nextOccurance. Every row then adds its
 * contact unless an equal one is already attached. The result follows HashMap order, not cursor
 * order.
 */
package com.garvitro.aapi.db.mapper;

import android.database.Cursor;

import com.garvitro.aapi.activity.SMSTrigger;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.model.Sch;
import com.garvitro.aapi.model.TriggerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SchMapper extends DbMapper<Sch> {

	@Override
	protected List<Sch> doMap(Cursor rs) {
		Map<Integer, Sch> map = new HashMap<Integer, Sch>();
		while (rs.moveToNext()) {
			Integer _id = getInt(rs, 0);
			Sch bean = map.get(_id);
			if (bean == null) {
				bean = new Sch();
				bean.setId(getInt(rs, 0));
				bean.setEventName(getString(rs, 1));
				bean.setEventDate(getDate(rs, 2));
				bean.setType(TriggerType.getById(getInt(rs, 8)));
				bean.setTrigger(getString(rs, 9));
				bean.setTime1(getTime(rs, 10));
				bean.setTime2(getTime(rs, 11));
				bean.setTmpl(getString(rs, 12));
				bean.setStatus(getInt(rs, 13));
				bean.setStartFrom(getDate(rs, 14));
				bean.setAutoSend(getBoolean(rs, 15));
				// A null reminder reads as 0.
				bean.setReminder(getInt(rs, 16, 0));
				bean.setStopDate(getDate(rs, 18));
				bean.setNextDue(SMSTrigger.nextOccurance(bean.getType(), bean.getTrigger(), bean.getEventDate(), null, null, bean.getStopDate()));
				map.put(_id, bean);
			}
			boolean found = false;
			int cId = getInt(rs, 3);
			String no = getString(rs, 5);
			for (Contact c : bean.getContacts()) {
				// A contact counts as already present when its id matches, or when an attached
				// non-group contact has the same number, so two contact rows sharing a number keep
				// only the first.
				if (c.getId().equals(cId) || (!c.isGroup() && StringUtils.equals(no, c.getContactNo()))) {
					found = true;
				}
			}
			if (!found) {
				Contact c = new Contact();
				c.setId(cId);
				c.setContact(getString(rs, 4));
				c.setContactNo(no);
				c.setPhoneId(getInt(rs, 6));
				c.setFbId(getString(rs, 7));
				c.setGroup(getBoolean(rs, 17));
				bean.addContact(c);
			}
		}
		return new ArrayList<Sch>(map.values());
	}

}
