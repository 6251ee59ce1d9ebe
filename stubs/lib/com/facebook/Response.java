/*
 * Stand-in for the Facebook SDK's Response.
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

	private final GraphObject graphObject;

	Response(GraphObject graphObject) {
		this.graphObject = graphObject;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}
}
