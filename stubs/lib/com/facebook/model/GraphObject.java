/*
 * Stand-in for the Facebook SDK's GraphObject: the JSON a graph request answers with.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();
}
