package com.talvira.lib.util.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Runs GET and POST requests on a worker thread and hands the JSON reply to the handler on the main
 * thread.
 */
public class AsyncHttpClient {
	/**
	 * The one setting that points the hosts named in the app's URLs at another server, such as a
	 * stand-in on this machine: the system property "purifier.server", a base URL like
	 * "http://127.0.0.1:8080/". Unset, URLs go out as written.
	 */
	public static final String SERVER_PROPERTY = "purifier.server";
	private static final String[] HOSTS = { "https://203.0.113.10/", "https://203.0.113.1/" };
	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	/** The URL as the setting says it is to be reached. */
	public static String resolve(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0 || url == null) {
			return url;
		}
		for (String host : HOSTS) {
			if (url.startsWith(host)) {
				return server + url.substring(host.length());
			}
		}
		return url;
	}

	public void get(String url, RequestParams params, JsonHttpResponseHandler handler) {
		String query = params == null ? "" : params.encode();
		if (query.length() > 0) {
			url += (url.indexOf('?') >= 0 ? "&" : "?") + query;
		}
		send(url, null, handler);
	}

	public void post(String url, RequestParams params, JsonHttpResponseHandler handler) {
		send(url, params == null ? "" : params.encode(), handler);
	}

	private void send(final String url, final String body, final JsonHttpResponseHandler handler) {
		POOL.execute(new Runnable() {
			public void run() {
				Object result;
				try {
					result = new JSONObject(request(resolve(url), body));
				} catch (Exception e) {
					result = e;
				}
				final Object reply = result;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (reply instanceof JSONObject) {
							handler.onSuccess((JSONObject) reply);
						} else {
							handler.onFailure((Throwable) reply);
						}
					}
				});
			}
		});
	}

	private static String request(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(20000);
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
