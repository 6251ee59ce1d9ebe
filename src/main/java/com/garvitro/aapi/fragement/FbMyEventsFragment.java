/*
 * Events fragment preset by passing true to FbEventsFragment's constructor.
 */
package com.garvitro.aapi.fragement;

public class FbMyEventsFragment extends FbEventsFragment {
	
	public FbMyEventsFragment() {
		super(true);
	}

}
