/*
 * Reads schedule rows from the cursor into SchSearch objects, works out each one's next
 * occurrence, and groups those with an upcoming occurrence under their upper-cased contact name,
 * or their number when the name is empty. Each group keeps the earliest due date among its
 * children, plus the names of the events due on that date. The groups are returned sorted by
 * SchGroup's own ordering.
 */
package com.garvitro.aapi.db.mapper;

import android.database.Cursor;

import com.garvitro.aapi.activity.SMSTrigger;
import com.garvitro.aapi.app.App;
import com.garvitro.aapi.fragement.SchFragment.SchGroup;
import com.garvitro.aapi.model.SchSearch;
import com.garvitro.aapi.model.TriggerType;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SchSearchMapper extends DbMapper<SchGroup>{

	Map<String,SchGroup> map = new HashMap<String,SchGroup>();
	
	@Override
	protected List<SchGroup> doMap(Cursor rs) {
		while (rs.moveToNext()){
			SchSearch sch = new SchSearch();
			
			// The running index reads the columns in a fixed order, so the query must select them
			// in exactly this sequence.
			int i=0;
			sch.setId(getInt(rs, i++));
			sch.setEventName(getString(rs, i++));
			sch.setEventDate(getDate(rs, i++));
			sch.setContact(getString(rs, i++ ));
			sch.setContactNo(getString(rs, i++));
	    	sch.setType(TriggerType.getById(getInt(rs, i++)));
			sch.setTrigger(getString(rs, i++ ));
			sch.setTime1(getTime(rs, i++));
			sch.setTime2(getTime(rs, i++));
	    	sch.setTmpl(getString(rs, i++));
	    	sch.setGroup(getBoolean(rs, i++));
	    	sch.setStopDate(getDate(rs, i++));
	    	
			// The next due date comes from the trigger type and rule, the event date, the first
			// time and the stop date; a null result drops the schedule from every group.
			sch.setNextDue(SMSTrigger.nextOccurance(sch.getType(), sch.getTrigger(), sch.getEventDate(), sch.getTime1(), null,sch.getStopDate()));
			
			boolean isGroup = sch.isGroup();
			String contact = sch.getContact();
			Date due = sch.getNextDue();
			// only schedules with an upcoming occurrence are grouped
			if(due != null){
				sch.setNextDue(due);
				// The grouping key is upper-cased with the app locale, so "anna" and "Anna" share
				// one group; an empty contact name with number "abc" gives the key "ABC".
				String val = StringUtils.isEmpty(contact)?sch.getContactNo().toUpperCase(App.getAppLocale()):contact.toUpperCase(App.getAppLocale());
				SchGroup bean = map.get(val);
				if(bean == null){
					bean = new SchGroup();
					// Only the schedule that creates the group decides whether the " *" group
					// marker is added.
					if(isGroup){
						bean.setDisplayName(val + " *");
					}else{
						bean.setDisplayName(val);
					}
	
					map.put(val,bean);
				}
				
				String event = sch.getEventName();
				if(bean.getEventDate() == null){
					bean.setEventDate(due);
					bean.setEvent(event);
				}else if(CommonUtils.compare(due, bean.getEventDate())==0){
					// Both sides are padded with spaces so only whole words match: for "Birthday
					// Party", "Party" is not appended again, but "Par" is.
					if(!StringUtils.containsIgnoreCase(" " + bean.getEvent() + " ", " " + event + " "))
						bean.setEvent(bean.getEvent()+ " " + event);
				}else if(CommonUtils.compare(due, bean.getEventDate())<0){
					bean.setEventDate(due);
					bean.setEvent(event);
				}
	
				bean.addChild(sch);
			}
				
		}
		
		List<SchGroup> lst = new ArrayList<SchGroup>(map.values());
		Collections.sort(lst);
		
		return lst;
	}

}
