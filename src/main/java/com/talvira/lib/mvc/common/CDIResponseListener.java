package com.talvira.lib.mvc.common;

/**
 * Callbacks of a command, all on the main thread.
 */
public interface CDIResponseListener {
	void onStart();

	void onRuning(CDResponse response);

	void onSuccess(CDResponse response);

	void onFailure(CDResponse response);

	void onFinish();
}
