/*
 * Backs an expandable list whose groups are given up front and whose children are fetched per
 * group on first need, with a text filter over the groups. allGroups holds the full list and
 * groups holds the visible one. Every position-based method reads groups, so positions always
 * refer to the filtered view. Subclasses supply loadChilds to fetch children and the two bind
 * methods to fill rows, and the loaded children are cached inside each group item. The filter
 * matches on a worker thread and swaps groups in publishResults before notifying the list.
 */
package com.garvitro.aapi.fragement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.garvitro.aapi.app.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable list over groups G with children C. A group's children are loaded through
 * loadChilds(group) the first time the list needs them. The filter keeps the groups that accept
 * the typed text.
 */
public abstract class ExpandableFilterAdapter<C, G extends ExpandableFilterAdapter.GroupItem<C>> extends
		BaseExpandableListAdapter implements Filterable {

	/**
	 * The adapter calls loadChilds(list) while isLoaded is false and afterwards reads getChilds;
	 * getChildCount caps how many children are shown.
	 */
	public interface GroupItem<C> {
		boolean isLoaded();

		List<C> getChilds();

		void loadChilds(List<C> collection);

		int getChildCount();
	}

	private final LayoutInflater inflater;
	private final int groupLayout;
	private final int childLayout;
	/**
	 * Filtering always starts from this full list, so a new constraint never narrows an already
	 * filtered result.
	 */
	private List<G> allGroups;
	/**
	 * Same list as allGroups until a filter result is published.
	 */
	private List<G> groups;
	private Filter filter;

	public ExpandableFilterAdapter(Context context, int groupLayout, int childLayout, List<G> objects) {
		this.inflater = LayoutInflater.from(context);
		this.groupLayout = groupLayout;
		this.childLayout = childLayout;
		this.allGroups = objects;
		this.groups = objects;
	}

	protected abstract List<C> loadChilds(G groupItem);

	protected abstract void bindGroupView(View view, int groupPosition, ViewGroup parent);

	protected abstract void bindChildView(View view, int groupPosition, int childPosition, boolean isLastChild,
			ViewGroup parent);

	/**
	 * Case-insensitive substring match on the group's toString in App.locale, e.g. "bir" matches a
	 * group printing "Birthday".
	 */
	protected boolean accept(G group, String constraint) {
		return group.toString().toLowerCase(App.locale).contains(constraint.toLowerCase(App.locale));
	}

	/**
	 * Replacing the data also drops any filter result, and the filter is not run again.
	 */
	public void setData(List<G> data) {
		allGroups = data;
		groups = data;
		notifyDataSetChanged();
	}

	public void clear() {
		setData(new ArrayList<G>());
	}

	/**
	 * Children load on the calling thread the first time getChildrenCount or getChild needs them;
	 * later calls reuse the stored list.
	 */
	private List<C> childs(int groupPosition) {
		G group = groups.get(groupPosition);
		if (!group.isLoaded()) {
			group.loadChilds(loadChilds(group));
		}
		return group.getChilds();
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Takes the smaller of the declared count and the loaded size, e.g. a group declaring 5
		// with 3 loaded shows 3. Asking for the count already triggers loading.
		return Math.min(groups.get(groupPosition).getChildCount(), childs(groupPosition).size());
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childs(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and hasStableIds is false, so ids shift whenever filtering
		// removes or reorders groups.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given; otherwise it inflates without attaching,
		// because the list attaches the row itself.
		View view = convertView != null ? convertView : inflater.inflate(groupLayout, parent, false);
		bindGroupView(view, groupPosition, parent);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(childLayout, parent, false);
		bindChildView(view, groupPosition, childPosition, isLastChild, parent);
		return view;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					List<G> result = new ArrayList<G>();
					// Iterates over a copy, so changes made to the list object while this
					// worker-thread pass runs do not disturb the loop.
					for (G group : new ArrayList<G>(allGroups)) {
						// A null or empty constraint keeps every group.
						if (constraint == null || constraint.length() == 0 || accept(group, constraint.toString())) {
							result.add(group);
						}
					}
					FilterResults results = new FilterResults();
					results.values = result;
					results.count = result.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// The cast holds because performFiltering always stores a List<G>.
					groups = (List<G>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
