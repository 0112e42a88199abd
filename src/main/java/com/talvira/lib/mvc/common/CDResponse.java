package com.talvira.lib.mvc.common;

/**
 * What a command hands back to its listener: the server's JSON on success, null on failure.
 */
public class CDResponse {
	private Object data;

	public CDResponse(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}
}
