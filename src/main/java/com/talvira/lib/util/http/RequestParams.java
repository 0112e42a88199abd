package com.talvira.lib.util.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form parameters of a request, kept in the order they were put. A null key or value is skipped.
 */
public class RequestParams {
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		if (key != null && value != null) {
			params.put(key, value);
		}
	}

	/** The parameters URL-encoded as UTF-8, "k1=v1&k2=v2". */
	public String encode() {
		StringBuilder out = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (out.length() > 0) {
					out.append('&');
				}
				out.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	@Override
	public String toString() {
		return encode();
	}
}
