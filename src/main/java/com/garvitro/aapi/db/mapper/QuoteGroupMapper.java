/*
 * Maps (template group, count) rows such as those from sel_tmpl_group into TmplGroup objects; the
 * column index restarts at 0 for each row.
 */
package com.garvitro.aapi.db.mapper;

import android.database.Cursor;

import com.garvitro.aapi.model.TmplGroup;

import java.util.ArrayList;
import java.util.List;

public class QuoteGroupMapper extends DbMapper<TmplGroup> {

	@Override
	protected List<TmplGroup> doMap(Cursor rs) {
		List<TmplGroup> lst = new ArrayList<TmplGroup>();
		while (rs.moveToNext()) {
			int index = 0;
			TmplGroup bean = new TmplGroup();
			bean.setGroup(getString(rs, index++));
			bean.setCount(getInt(rs, index++));
			lst.add(bean);
		}
		return lst;
	}

}
