/*
 * Sends string GET and POST requests through one Volley queue that all instances share, built the
 * first time getInstance runs. Get puts the params into the URL and Post sends them as a form.
 * Both hand off to send, which may show a progress dialog, tags the request with this instance's
 * tag, sets a single-try retry policy and enqueues it. The Volley listeners close the dialog first
 * and then pass the reply or the error to the caller's callback.
 */
package com.talvira.vehiclepurifier.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.talvira.lib.util.http.AsyncHttpClient;
import com.talvira.lib.util.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

/**
 * String requests over Volley. The reply, or the error, comes back on the main thread; with
 * showDialog and an activity context a progress dialog shows until then.
 */
public class HttpRequest {
	/**
	 * The constructor is private, so every instance comes from getInstance, which sets this first;
	 * send depends on that.
	 */
	private static RequestQueue queue;
	private final Context context;
	/**
	 * Set on each request this instance sends, so the queue's tag-based cancel can drop them all
	 * together.
	 */
	private final String tag;

	private HttpRequest(Context context, String tag) {
		this.context = context;
		this.tag = tag;
	}

	public static HttpRequest getInstance(Context context, String tag) {
		// The lock stops two threads from both seeing null and building two queues. Using the
		// application context keeps the long-lived queue from holding on to an activity.
		synchronized (HttpRequest.class) {
			if (queue == null) {
				queue = Volley.newRequestQueue(context.getApplicationContext());
			}
		}
		// Each call returns a new wrapper: only the queue is shared, while the context and tag
		// belong to this instance.
		return new HttpRequest(context, tag);
	}

	public interface Http_Get {
		void onResponse(String response);

		void onErrorResponse(VolleyError error);
	}

	public interface Http_Post {
		void onResponse(String response);

		void onErrorResponse(VolleyError error);
	}

	public void Get(String url, Map<String, String> params, final Http_Get callback,
			boolean showDialog) {
		// With a null map, url goes out unchanged.
		if (params != null) {
			RequestParams query = new RequestParams();
			for (Map.Entry<String, String> e : params.entrySet()) {
				query.put(e.getKey(), e.getValue());
			}
			String encoded = query.encode();
			if (encoded.length() > 0) {
				// Picks the joiner. With no '?' it adds '?', with a trailing '?' it adds nothing,
				// otherwise '&'. For example, "a/list" plus "p=1" becomes "a/list?p=1", and
				// "a/list?x=2" becomes "a/list?x=2&p=1".
				url += (url.indexOf('?') < 0 ? "?" : url.endsWith("?") ? "" : "&") + encoded;
			}
		}
		// GET carries no body, so no form map is passed.
		send(Request.Method.GET, url, null, showDialog,
				new Response.Listener<String>() {
					public void onResponse(String response) {
						callback.onResponse(response);
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						callback.onErrorResponse(error);
					}
				});
	}

	public void Post(String url, Map<String, String> params, final Http_Post callback,
			boolean showDialog) {
		// Copies only entries whose key and value are both non-null, so the form never holds
		// nulls. A null params map posts an empty form.
		final Map<String, String> form = new HashMap<String, String>();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getKey() != null && e.getValue() != null) {
					form.put(e.getKey(), e.getValue());
				}
			}
		}
		send(Request.Method.POST, url, form, showDialog, new Response.Listener<String>() {
			public void onResponse(String response) {
				callback.onResponse(response);
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				callback.onErrorResponse(error);
			}
		});
	}

	private void send(int method, String url, final Map<String, String> form, boolean showDialog,
			 final Response.Listener<String> listener,
			final Response.ErrorListener errorListener) {
		// A dialog appears only when one is asked for and the context is an Activity that is not
		// finishing. Otherwise dialog stays null and dismiss skips it.
		final ProgressDialog dialog = showDialog && context instanceof Activity
				&& !((Activity) context).isFinishing() ? ProgressDialog.show(context, null, "加载中...")
				: null;
		StringRequest request = new StringRequest(method, AsyncHttpClient.resolve(url),
				new Response.Listener<String>() {
					public void onResponse(String response) {
						// The dialog is closed before the caller's handler runs, so the handler
						// may start another request or leave the screen.
						dismiss(dialog);
						listener.onResponse(response);
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						dismiss(dialog);
						errorListener.onErrorResponse(error);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return form;
			}
		};
		request.setTag(tag);
		// 15000 ms timeout, 0 retries and backoff multiplier 1, so each request is tried exactly
		// once.
		request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
		queue.add(request);
	}

	/**
	 * Takes null when no dialog was shown; the isShowing check skips a dialog that is already
	 * closed.
	 */
	private static void dismiss(ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// the screen is gone already
			}
		}
	}
}
