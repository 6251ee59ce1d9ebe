/*
 * Event list fixed to friends' events by passing false as the myEvents flag.
 */
package com.garvitro.aapi.fragement;

public class FbFriendsEventsFragment extends FbEventsFragment {
	public FbFriendsEventsFragment() {
		super(false);
	}
}
