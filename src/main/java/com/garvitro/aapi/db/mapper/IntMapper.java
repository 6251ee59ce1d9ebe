/*
 * Collects the first column of every row as an int, in cursor order.
 */
package com.garvitro.aapi.db.mapper;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IntMapper extends DbMapper<Integer> {

	@Override
	protected Collection<Integer> doMap(Cursor rs) {
		List<Integer> lst = new ArrayList<Integer>();
		while (rs.moveToNext()) {
			lst.add(rs.getInt(0));
		}
		return lst;
	}

}
