package com.talvira.lib.util.http;

import org.json.JSONObject;

/**
 * Receives the JSON object a request returns, or the reason it failed (a network error, a status
 * other than 2xx, or a body that is not a JSON object).
 */
public class JsonHttpResponseHandler {

	public void onSuccess(JSONObject response) {
	}

	public void onFailure(Throwable error) {
	}
}
