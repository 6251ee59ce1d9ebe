/*
 * A cursor-backed list adapter that runs its own SQL through the DbProvider's DbInvoker whenever
 * the list is filtered or reloaded. SqlParam holds three pieces: a base select, a filter clause
 * and an ORDER BY expression. The constructor registers the adapter as its own
 * FilterQueryProvider, so typed text reaches runQuery, which adds the filter clause and a single
 * bound pattern when the text is non-empty. Each row is drawn as text by the cursor-to-string
 * converter, so one must be set before rows are bound.
 */
package com.garvitro.aapi.fragement;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.garvitro.aapi.activity.DbProvider;
import com.garvitro.aapi.db.invoker.DbInvoker;

public class SearchAdapter extends SimpleCursorAdapter implements FilterQueryProvider {

	private SqlParam param;
	private final DbProvider context;
	private final char wildCard;

	/**
	 * Holds the SQL pieces that runQuery joins in the order base SQL, filter condition, then "
	 * Order by " plus orderBy.
	 */
	public static class SqlParam {
		private String sql;
		private String filterCondition;
		private String orderBy;

		public SqlParam(String sql, String filterCondition, String orderBy) {
			this.sql = sql;
			this.filterCondition = filterCondition;
			this.orderBy = orderBy;
		}

		public String getSql() {
			return sql;
		}

		public void setSql(String sql) {
			this.sql = sql;
		}

		public String getFilterCondition() {
			return filterCondition;
		}

		public void setFilterCondition(String filterCondition) {
			this.filterCondition = filterCondition;
		}

		public String getOrderBy() {
			return orderBy;
		}

		public void setOrderBy(String orderBy) {
			this.orderBy = orderBy;
		}

	}

	public SearchAdapter(DbProvider aapiActivity, int layout, Cursor rs, String[] from, int[] to, SqlParam sqlParam,
			CursorToStringConverter convertor, char wildCard) {
		// The cast requires the DbProvider to also be an Activity; any other implementation throws
		// ClassCastException here.
		super((Activity) aapiActivity, layout, rs, from, to, -1);

		this.context = aapiActivity;
		this.param = sqlParam;

		// Without this registration the superclass filter would not call runQuery and typed text
		// would not narrow the rows.
		super.setFilterQueryProvider(this);

		if (convertor != null) {
			super.setCursorToStringConverter(convertor);
		}

		this.wildCard = wildCard;
	}

	public SearchAdapter(DbProvider aapiActivity, int layout, Cursor rs, String[] from, int[] to, SqlParam param,
			CursorToStringConverter convertor) {
		// '%' is the SQL LIKE wild card, so the typed text can match anywhere in the column.
		this(aapiActivity, layout, rs, from, to, param, convertor, '%');
	}

	public SearchAdapter(DbProvider aapiActivity, int layout, Cursor rs, String[] from, int[] to, SqlParam param) {
		this(aapiActivity, layout, rs, from, to, param, null, '%');
	}

	public void query() {

		if (getCursor() != null && !getCursor().isClosed())
			getCursor().close();

		changeCursor(runQuery(null));
	}

	/**
	 * Replaces the parameters and converter, then runs the unfiltered select with ordering; the
	 * filter condition is not used on this path.
	 */
	public void query(SqlParam param, CursorToStringConverter convertor) {

		this.param = param;

		super.setCursorToStringConverter(convertor);

		changeCursor(executeQuery(param.getSql() + " " + " Order by " + param.getOrderBy(), new String[0]));
	}

	public void setSqlParam(SqlParam sqlParam) {
		this.param = sqlParam;
	}

	/**
	 * Empty or null text returns every row in order, e.g. sql "select * from t" and orderBy "name"
	 * give "select * from t  Order by name" with no bound arguments.
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

		if (constraint != null && constraint.length() > 0) {

			return runQuery(constraint);
		}

		String sql = param.getSql() + " " + " Order by " + param.getOrderBy();
		return getDbService().executeSelect(sql, new String[0]);
	}

	protected DbInvoker getDbService() {
		return context.getDbService();
	}

	@Override
	public Cursor runQuery(CharSequence constraint) {

		String sql = getParam().getSql();
		String[] params;

		if (constraint != null && constraint.toString().length() > 0) {

			// The filter condition goes between the base SQL and ORDER BY and must hold exactly
			// one '?' for the single bound pattern. For example, "where name like ?" with typed
			// text "ab" binds "%ab%", with the adapter's wild card in place of '%'.
			sql = param.getSql() + " " + param.filterCondition + " Order by " + param.getOrderBy();
			params = new String[] { wildCard + constraint.toString() + wildCard };

		} else {
			sql = param.getSql() + " Order by " + param.getOrderBy();
			params = new String[0];
		}

		return executeQuery(sql, params);
	}

	protected SqlParam getParam() {
		return param;
	}

	/**
	 * Protected hook so subclasses can change how a statement runs; every query in this class goes
	 * through getDbService().
	 */
	protected Cursor executeQuery(String sql, String[] params) {
		return getDbService().executeSelect(sql, params);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The row layout's root view must be a TextView, or this cast fails.
		TextView txt = (TextView) view;
		txt.setText(getCursorToStringConverter().convertToString(cursor));
	}

}
