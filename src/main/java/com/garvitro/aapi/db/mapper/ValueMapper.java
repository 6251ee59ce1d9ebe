/*
 * Copies every column of every row into a String array, giving a generic table of raw string
 * values in cursor order.
 */
package com.garvitro.aapi.db.mapper;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ValueMapper extends DbMapper<String[]> {

	@Override
	protected Collection<String[]> doMap(Cursor rs) {
		// The column count is read once, so every row array in the result has that same length.
		int column = rs.getColumnCount();
		
		List<String[]> lst = new ArrayList<String[]>();
		
		while (rs.moveToNext()){
			String[] row = new String[column];
			for(int i=0; i<column; i++){
				row[i] = rs.getString(i);
			}
			
			lst.add(row);
		}
		
		
		return lst;
	}

}
