/*
 * Callback for components asked to reload the data they show.
 */
package com.garvitro.aapi.fragement;

public interface OnDataChange {

	void refresh();
}
