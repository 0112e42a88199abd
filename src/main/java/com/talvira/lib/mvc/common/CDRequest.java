package com.talvira.lib.mvc.common;

/**
 * What a screen hands to a command: RequestParams or a request bean.
 */
public class CDRequest {
	private Object data;

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
