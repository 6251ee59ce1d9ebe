package com.garvitro.aapi.db.mapper;

import android.database.Cursor;

import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.Collection;
import java.util.Date;

/**
 * Turns a cursor into beans. The static readers give null (or the default) for a SQL NULL; dates
 * and times are stored as text in DbInvoker's formats.
 */
public abstract class DbMapper<T> {

	public Collection<T> map(Cursor rs) {
		return doMap(rs);
	}

	protected abstract Collection<T> doMap(Cursor rs);

	public static Integer getInt(Cursor rs, int index) {
		return getInt(rs, index, null);
	}

	public static Integer getInt(Cursor rs, int index, Integer defaultValue) {
		return rs.isNull(index) ? defaultValue : Integer.valueOf(rs.getInt(index));
	}

	public static String getString(Cursor rs, int index) {
		return rs.isNull(index) ? null : rs.getString(index);
	}

	public static boolean getBoolean(Cursor rs, int index) {
		return !rs.isNull(index) && rs.getInt(index) != 0;
	}

	public static Date getDate(Cursor rs, int index) {
		return CommonUtils.toDate(getString(rs, index), DbInvoker.DEFAULT_DATE_FORMAT);
	}

	public static Date getTime(Cursor rs, int index) {
		return CommonUtils.toDate(getString(rs, index), DbInvoker.DEFAULT_TIME_FORMAT);
	}
}
