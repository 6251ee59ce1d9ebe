package com.garvitro.aapi.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.garvitro.aapi.fragement.AbstractFragment;

/**
 * Tab listener that builds a new fragment of mClass each time its tab is selected and puts it in
 * the activity's content view under mTag.
 */
public class FragmentTabListner<T extends AbstractFragment> implements ActionBar.TabListener {
	private final SherlockFragmentActivity mActivity;
	private final String mTag;
	private final Class<T> mClass;
	private final Bundle mArgs;

	public interface TabAction {
		void onHide(Fragment fragment);
		void onShow(Fragment fragment);
	}

	public FragmentTabListner(SherlockFragmentActivity activity, String tag, Class<T> clz,Bundle args) {
		mActivity = activity;
		mTag = tag;
		mClass = clz;
		mArgs = args;
		
		// Check to see if we already have a fragment for this tab, probably
		// from a previously saved state. If so, remove it, because our
		// initial state is that a tab isn't shown.
		
		Fragment frg = null;
		frg = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
		// Only an attached fragment restored under this tag is removed. Nothing should show until
		// a tab is selected.
		if (frg != null && !frg.isDetached()) {
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.remove(frg);
			ft.commit();
		}
			
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Fragment frg = null;
		frg = Fragment.instantiate(mActivity, mClass.getName(), mArgs);
		// replace swaps out whatever the previous tab showed. The caller commits ft, not this
		// method.
		ft.replace(android.R.id.content, frg, mTag);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	
}
