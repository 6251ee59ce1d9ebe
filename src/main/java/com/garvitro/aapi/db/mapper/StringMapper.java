/*
 * Collects column 0 of every cursor row as a string, in cursor order, and ignores any other
 * columns.
 */
package com.garvitro.aapi.db.mapper;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StringMapper extends DbMapper<String> {

	@Override
	protected Collection<String> doMap(Cursor rs) {
		List<String> lst = new ArrayList<String>();
		
		while (rs.moveToNext()){
			lst.add(rs.getString(0));
		}
		
		return lst;
	}

}
