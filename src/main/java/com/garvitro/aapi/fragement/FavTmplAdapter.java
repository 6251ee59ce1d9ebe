/*
 * Expandable list adapter for SMS templates grouped by TmplGroup. Group rows show the group name
 * with its count, and each group's children are fetched from the database through loadChilds.
 */
package com.garvitro.aapi.fragement;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.AbstractActivity;
import com.garvitro.aapi.model.SmsTmpl;
import com.garvitro.aapi.model.TmplGroup;

import java.util.List;

public class FavTmplAdapter extends ExpandableFilterAdapter<SmsTmpl, TmplGroup> {

	private final AbstractActivity context;

	public FavTmplAdapter(AbstractActivity context, int groupResourceId, int childResourceId, List<TmplGroup> objects) {
		super(context, groupResourceId, childResourceId, objects);
		this.context = context;
	}

	@Override
	protected void bindChildView(View view, int groupPosition, final int childPosition, boolean isLastChild,
			ViewGroup parent) {
		// The child layout's root view is cast straight to TextView, so it must be one.
		SmsTmpl t = (SmsTmpl) getChild(groupPosition, childPosition);
		((TextView) view).setText(t.getTemplate());
	}

	@Override
	protected List<SmsTmpl> loadChilds(TmplGroup groupItem) {
		// Children come from the database service, looked up by the group's name.
		return context.getDbService().getSMSTemplate(groupItem.getGroup());
	}

	@Override
	protected void bindGroupView(View view, int groupPosition, ViewGroup parent) {
		TmplGroup ob = (TmplGroup) getGroup(groupPosition);
		TextView txt = (TextView) view.findViewById(R.id.txtTitle);
		// For example, a group "Birthday" with count 4 shows "Birthday (4)".
		txt.setText(ob.getGroup() + " (" + ob.getCount() + ")");
	}
}
