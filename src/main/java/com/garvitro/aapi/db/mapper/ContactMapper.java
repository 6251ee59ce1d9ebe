/*
 * Maps each row into a Contact through mapContact, keeping cursor order.
 */
package com.garvitro.aapi.db.mapper;

import android.database.Cursor;

import com.garvitro.aapi.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactMapper extends DbMapper<Contact> {

	@Override
	protected List<Contact> doMap(Cursor rs) {
		List<Contact> lst = new ArrayList<Contact>();
		while (rs.moveToNext()) {
			lst.add(mapContact(rs));
		}
		return lst;
	}

	/**
	 * Reads the current row without moving the cursor, expecting columns id, name, number, phone
	 * id, fb id and is_group in that order, as sel_contact returns; being static, other code can
	 * call it row by row.
	 */
	public static Contact mapContact(Cursor rs) {
		int index = 0;
		Contact bean = new Contact();
		bean.setId(getInt(rs, index++));
		bean.setContact(getString(rs, index++));
		bean.setContactNo(getString(rs, index++));
		bean.setPhoneId(getInt(rs, index++));
		bean.setFbId(getString(rs, index++));
		bean.setGroup(getBoolean(rs, index++));
		return bean;
	}

}
