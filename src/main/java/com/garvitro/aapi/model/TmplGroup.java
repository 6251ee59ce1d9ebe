/*
 * Group item for ExpandableFilterAdapter. getChildCount returns the stored count rather than the
 * number of templates, and loadChilds replaces the templates and marks the group loaded. toString
 * gives the group name, which the adapter's default filter matches.
 */
package com.garvitro.aapi.model;

import com.garvitro.aapi.fragement.ExpandableFilterAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A template group with the number of templates in it; its templates are loaded on demand.
 */
public class TmplGroup implements ExpandableFilterAdapter.GroupItem<SmsTmpl> {
	private String group;
	private int count;
	/**
	 * Nothing here sets this back to false, so each object loads its templates once.
	 */
	private boolean loaded = false;
	private final List<SmsTmpl> templates = new ArrayList<SmsTmpl>();

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public List<SmsTmpl> getChilds() {
		return templates;
	}

	@Override
	public void loadChilds(List<SmsTmpl> collection) {
		templates.clear();
		templates.addAll(collection);
		loaded = true;
	}

	@Override
	public int getChildCount() {
		return count;
	}

	@Override
	public String toString() {
		return group;
	}
}
