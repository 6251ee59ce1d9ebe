/*
 * Base for the app's fragments. It keeps each instance across configuration changes, inflates the
 * layout a subclass names, and casts the host activity to AbstractActivity for database access. It
 * also gives a message listener slot, held by a weak reference, and a back-press hook.
 */
package com.garvitro.aapi.fragement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.garvitro.aapi.activity.AbstractActivity;
import com.garvitro.aapi.db.invoker.DbInvoker;

import java.lang.ref.WeakReference;

public abstract class AbstractFragment extends SherlockFragment {

	private String parent;

	private WeakReference<MsgListner> msgListner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance survives activity recreation, so getActivity() can point to a new
		// host after rotation.
		setRetainInstance( true );
	}
	
	/**
	 * get the fragment resource Id
	 * 
	 * @return
	 */
	protected abstract int getResourceId();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without attaching it to the container, which the fragment manager
		// adds itself, and init then runs on the new view.
		View v = inflater.inflate(getResourceId(), container, false);
		init(v, savedInstanceState);
		return v;
	}

	protected void init(View view, Bundle savedInstanceState) {

	}

	public AbstractActivity getAppActivity() {
		return (AbstractActivity) getActivity();
	}

	/**
	 * This cast fails unless the host activity is an AbstractActivity.
	 */
	public DbInvoker getDbService() {
		return ((AbstractActivity) getActivity()).getDbService();
	}

	public AbstractActivity getAapiActivity() {
		return (AbstractActivity) getActivity();
	}

	public void onMsg(MsgType type, Bundle msg) {
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	/**
	 * Returns null when no listener was set or when the weakly held listener has been garbage
	 * collected.
	 */
	public MsgListner getMsgListner() {
		return msgListner != null ? msgListner.get(): null;
	}

	public void setMsgListner(MsgListner msgListner) {
		if (msgListner != null) {
			this.msgListner = new WeakReference<AbstractFragment.MsgListner>(msgListner);
		} else {
			this.msgListner = null;
		}
	}

	/**
	 * to intercept back press
	 * 
	 * @return boolean 
	 * 		true to continue to its parent, otherwise False don't continue
	 */
	public boolean onBackPress(){
		// The default lets every back press go on to the parent.
		return true;
	}

	public interface MsgListner {
		void onMsg(MsgType type, Bundle msg);
	};
}
