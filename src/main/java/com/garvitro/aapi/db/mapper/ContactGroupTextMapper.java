/*
 * Folds rows of (contact id, name, number, group name) into one Contact per id, keeping the order
 * in which ids first appear. A contact in several groups arrives as several rows, and each row's
 * group name is joined onto that contact's groupText with " , " by CommonUtils.append.
 */
package com.garvitro.aapi.db.mapper;

import android.database.Cursor;

import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactGroupTextMapper extends DbMapper<Contact> {

	@Override
	protected List<Contact> doMap(Cursor rs) {
		Map<Integer, Contact> map = new HashMap<Integer, Contact>();
		List<Contact> lst = new ArrayList<Contact>();
		while (rs.moveToNext()) {
			int id = getInt(rs, 0);
			String group = getString(rs, 3);
			Contact bean = map.get(id);
			if (bean == null) {
				bean = new Contact();
				bean.setId(id);
				bean.setContact(getString(rs, 1));
				bean.setContactNo(getString(rs, 2));
				map.put(id, bean);
				lst.add(bean);
			}
			String groupText = bean.getGroupText();
			// Runs for the first row of an id as well, so the first group name is appended to an
			// empty group text.
			bean.setGroupText(CommonUtils.append(" , ", groupText, group));
		}
		return lst;
	}

}
