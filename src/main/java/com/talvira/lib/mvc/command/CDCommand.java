package com.talvira.lib.mvc.command;

import android.os.Handler;
import android.os.Looper;

import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.mvc.common.CDResponse;

/**
 * One server request. A new instance runs for every doCommand; executeCommand starts the request
 * and the result comes back through sendSuccessMessage or sendFailureMessage, delivered to the
 * listener on the main thread.
 */
public abstract class CDCommand {
	private CDRequest request;
	private CDIResponseListener listener;

	protected abstract void executeCommand();

	public void execute(CDRequest request, CDIResponseListener listener) {
		this.request = request;
		this.listener = listener;
		listener.onStart();
		executeCommand();
	}

	public CDRequest getRequest() {
		return request;
	}

	protected void sendSuccessMessage(final Object data) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onSuccess(new CDResponse(data));
				listener.onFinish();
			}
		});
	}

	protected void sendFailureMessage(final Object data) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onFailure(new CDResponse(data));
				listener.onFinish();
			}
		});
	}
}
