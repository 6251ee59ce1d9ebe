/*
 * Maps rows of (id, display name), the shape sel_group returns, into ContactGroup objects, one per
 * row, in cursor order.
 */
package com.garvitro.aapi.db.mapper;

import android.database.Cursor;

import com.garvitro.aapi.fragement.GroupFragment.ContactGroup;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupMapper extends DbMapper<ContactGroup> {

	@Override
	protected List<ContactGroup> doMap(Cursor rs) {
		List<ContactGroup> lst = new ArrayList<ContactGroup>();
		while (rs.moveToNext()) {
			ContactGroup g = new ContactGroup();
			g.setGroupId(getInt(rs, 0));
			g.setGroupName(getString(rs, 1));
			lst.add(g);
		}
		return lst;
	}

}
