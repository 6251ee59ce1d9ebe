/*
 * Fills the home-screen widget with up to five upcoming events that are not daily triggers.
 * updateWidget opens aapi.db itself, appends a due-date filter, a trigger-type filter, ordering
 * and a limit to SQLs.sel_upcoming, and turns each row into a WidgetData of event, contact and
 * friendly date. The rows are joined into one text block set on every widget instance of this
 * provider, and tapping any of them opens AapiMainActivity. A database error is logged and leaves
 * whatever rows were read before it, possibly none, which shows the empty-list message.
 */
package com.garvitro.aapi.activity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.RemoteViews;

import com.garvitro.aapi.R;
import com.garvitro.aapi.db.SQLs;
import com.garvitro.aapi.db.mapper.DbMapper;
import com.garvitro.aapi.model.TriggerType;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implementation of App Widget functionality.
 */
public class AapiWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		updateWidget(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Holder for one row's display strings, filled only by updateWidget.
	 */
	public static class WidgetData {
		String event, date, contact;
	}

	public static void updateWidget(Context context,
			AppWidgetManager manager, int[] appWidgetIds) {
		List<WidgetData> data = new ArrayList<AapiWidgetProvider.WidgetData>();
		Calendar today = Calendar.getInstance();
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			// Opens its own handle instead of using App.getDbService, and closes it in finally.
			db = context.openOrCreateDatabase("aapi.db",
					Context.MODE_PRIVATE, null);
			String sql = SQLs.sel_upcoming;
			// Keeps rows due now or later, excluding daily triggers, earliest first, at most five;
			// due dates are compared as text formatted by CommonUtils.format.
			sql += "where t.due_on >= '"
					+ CommonUtils.format(today.getTime()) + "'";
			sql += " And s.trigger_type <> " + TriggerType.DAILY.getId();
			sql += " Order by t.due_on limit 5";
			cur = db.rawQuery(sql, null);
			while (cur.moveToNext()) {
				
				// Column 0 is the due date, 1 the event text and 2 the contact.
				String event = cur.getString(1);
				String date = CommonUtils.toUserFriendlyDate(context,
						DbMapper.getDate(cur, 0), null, false);
				String contact = DbMapper.getString(cur, 2);
				WidgetData ob = new WidgetData();
				ob.event = event;
				ob.date = date;
				ob.contact = contact;
				data.add(ob);
			}
		} catch (Throwable t) {
			Log.e(context.getPackageName(), "Appwidget", t);
		} finally {
			if (cur != null)
				cur.close();
			if (db != null)
				db.close();
		}

		Log.d(context.getPackageName(), "Updating widget view ");
	    ComponentName thisWidget = new ComponentName(context, AapiWidgetProvider.class);
	    // Updates every widget id registered for this provider, not only the appWidgetIds passed
	    // in.
	    int[] allWidgetIds = manager.getAppWidgetIds(thisWidget);
	   
		StringBuilder sb = new StringBuilder();
		
		// Two events give "e1\nc1\nd1\n\ne2\nc2\nd2", with a blank line between entries.
		if (data.size() == 0)
			sb.append("No Upcoming  Events");
		else
			for (int i = 0; i < data.size(); i++) {
				WidgetData d1 = data.get(i);
				String text = d1.event + "\n" + d1.contact + "\n" + d1.date;
				if (sb.length() > 0)
					sb.append("\n").append("\n");
				sb.append(text);
			}
		
		for (int widgetId : allWidgetIds) {
			 RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		
			 Log.d(context.getPackageName(), "Text String " + sb.toString());
			 remoteViews.setTextViewText(R.id.txtTitle, sb.toString());
			 
			 Intent intent = new Intent(context, AapiMainActivity.class);
			 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 // Request code 0 and flags 0 give one shared PendingIntent for all widget instances.
			 PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
			             0);
			 remoteViews.setOnClickPendingIntent(R.id.appwidget, pIntent);
			 manager.updateAppWidget(widgetId, remoteViews);
		}
}
}
