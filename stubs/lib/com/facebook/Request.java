/*
 * Stand-in for the Facebook SDK's Request: the graph service can't be had here, so an "/fql"
 * request's "q" text runs on the stand-in's own store (FacebookStore) and the rows come back as
 * {"data":[...]}. Without an open session there is no answer.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
	}

	public static Response executeAndWait(Request request) {
		if (request.session == null || !request.session.isOpened() || !"/fql".equals(request.graphPath))
			return new Response(null);
		try {
			final JSONObject result = new JSONObject().put("data",
					FacebookStore.query(request.session.context, request.parameters.getString("q")));
			return new Response(new GraphObject() {
				@Override
				public JSONObject getInnerJSONObject() {
					return result;
				}
			});
		} catch (JSONException e) {
			return new Response(null);
		}
	}
}
