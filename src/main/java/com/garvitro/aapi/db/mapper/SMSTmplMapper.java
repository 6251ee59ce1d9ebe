/*
 * Maps (id, group, template) rows such as those from sel_sms_tmpl into SmsTmpl objects, one per
 * row, reading columns in that order.
 */
package com.garvitro.aapi.db.mapper;

import android.database.Cursor;

import com.garvitro.aapi.model.SmsTmpl;

import java.util.ArrayList;
import java.util.List;

public class SMSTmplMapper extends DbMapper<SmsTmpl> {

	@Override
	protected List<SmsTmpl> doMap(Cursor rs) {
		List<SmsTmpl> lst = new ArrayList<SmsTmpl>();
		while (rs.moveToNext()) {
			int index = 0;
			SmsTmpl bean = new SmsTmpl();
			bean.setId(getInt(rs, index++));
			bean.setGroup(getString(rs, index++));
			bean.setTemplate(getString(rs, index++));
			lst.add(bean);
		}
		return lst;
	}

}
