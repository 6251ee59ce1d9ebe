/*
 * Cursor adapter for a searchable contact list whose rows are single TextViews drawn in black.
 * runQuery narrows the base SQL with the typed constraint and always orders by display_name.
 */
package com.garvitro.aapi.fragement;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.garvitro.aapi.activity.DbProvider;
import com.garvitro.aapi.app.App;

public class ContactListAdapter extends SearchAdapter {

    public ContactListAdapter(DbProvider context, int layout, Cursor rs,
            String[] from, int[] to, SearchAdapter.SqlParam sqlParam) {
        super(context, layout, rs, from, to, sqlParam);

    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        String sqlStr = getParam().getSql();
        String[] params = new String[] {};
        // The filter begins with "Where", so the SqlParam's SQL must not already contain one. A
        // constraint "ab" becomes "%AB%" for both upper(display_name) and contact_no.
        if (constraint != null && constraint.toString().length() > 0) {
            constraint = constraint.toString().toUpperCase(App.locale);
            sqlStr += " Where (upper(display_name) like ? OR contact_no like ?) ";
            params = new String[] {
                    "%" + constraint.toString().toUpperCase(App.getAppLocale()) + "%",
                    "%" + constraint + "%" };
        }
        sqlStr += " Order by display_name";
        return executeQuery(sqlStr, params);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        final TextView textView = (TextView) view;
        // The color is set after super.bindView, so it applies to every bound row; the row view
        // must be a TextView.
        textView.setTextColor(Color.BLACK);
    }

}
