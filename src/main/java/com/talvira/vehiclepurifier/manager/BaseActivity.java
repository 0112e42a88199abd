/*
 * Each screen registers itself with CDAppManager in onCreate and is passed to finishActivity in
 * onDestroy. doCommand looks up a command class by integer key, creates a new instance and runs
 * it, optionally showing one lazily created ProgressDialog first. Within this class only onDestroy
 * calls hideProgress, so whoever handles a command's response has to hide the dialog.
 */
package com.talvira.vehiclepurifier.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import com.talvira.lib.CDAppManager;
import com.talvira.lib.CDApplication;
import com.talvira.lib.annotation.CDInjectView;
import com.talvira.lib.mvc.command.CDCommand;
import com.talvira.lib.mvc.common.CDIResponseListener;
import com.talvira.lib.mvc.common.CDRequest;
import com.talvira.lib.util.CDLogger;

import java.lang.reflect.Field;

/**
 * Base of the app's screens. It shows the layout named after the class (LoginActivity -> login),
 * fills the {@link CDInjectView} fields each time a layout is set, and runs the commands registered
 * with the application.
 *
 * Order in onCreate: onPreOnCreate, the layout, onAfterSetContentView, onAfterOnCreate.
 */
public abstract class BaseActivity extends Activity {
	/** Shown when a request fails. */
	public String FailureToast = "网络请求失败，请检查网络后重试";
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and before registration, so no layout or injected views exist
		// yet.
		onPreOnCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		CDAppManager.getAppManager().addActivity(this);
		// Example: LoginActivity becomes Login, then login, looked up as a layout; a class named
		// Home without the suffix looks up home.
		String name = getClass().getSimpleName();
		if (name.endsWith("Activity")) {
			name = name.substring(0, name.length() - "Activity".length());
		}
		int layout = getResources().getIdentifier(name.toLowerCase(), "layout", getPackageName());
		// getIdentifier returns 0 when no such layout exists; then no content is set and nothing
		// is injected until the subclass calls setContentView itself.
		if (layout != 0) {
			setContentView(layout);
		}
		onAfterOnCreate(savedInstanceState);
	}

	protected void onPreOnCreate(Bundle savedInstanceState) {
	}

	protected void onAfterSetContentView() {
	}

	protected void onAfterOnCreate(Bundle savedInstanceState) {
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Injection runs on every setContentView, so a second call rebinds the fields to the new
		// layout's views; ids missing from it give null.
		injectViews();
		onAfterSetContentView();
	}

	private void injectViews() {
		// Walks from the concrete class up to, but not including, BaseActivity, so annotated
		// fields of intermediate superclasses are filled too; getDeclaredFields includes private
		// fields, hence setAccessible.
		for (Class<?> type = getClass(); type != BaseActivity.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				CDInjectView inject = field.getAnnotation(CDInjectView.class);
				if (inject == null) {
					continue;
				}
				try {
					field.setAccessible(true);
					field.set(this, findViewById(inject.id()));
				} catch (Exception e) {
					CDLogger.e(this, "cannot inject " + field.getName() + ": " + e);
				}
			}
		}
	}

	public CDApplication getCDApplication() {
		return (CDApplication) getApplication();
	}

	public void doCommand(int commandKey, CDRequest request, CDIResponseListener listener) {
		doCommand(commandKey, request, listener, true);
	}

	/** Runs a new instance of the command registered under the key, with a progress dialog if asked. */
	public void doCommand(int commandKey, CDRequest request, CDIResponseListener listener,
			boolean showProgress) {
		Class<? extends CDCommand> type = getCDApplication().getCommand(commandKey);
		if (type == null) {
			// Example: key 4097 is reported as 0x1001.
			throw new IllegalStateException("no command registered for 0x"
					+ Integer.toHexString(commandKey));
		}
		CDCommand command;
		try {
			// Needs an accessible no-argument constructor; each call gets a fresh command
			// instance.
			command = type.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("cannot create " + type.getName(), e);
		}
		// The dialog is shown before execute, so a listener answering synchronously can still hide
		// it.
		if (showProgress) {
			showProgress();
		}
		command.execute(request, listener);
	}

	private void showProgress() {
		if (isFinishing()) {
			return;
		}
		// One dialog is reused across commands; being cancelable, the back key dismisses it.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("加载中...");
			progressDialog.setCancelable(true);
		}
		progressDialog.show();
	}

	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				CDLogger.e(this, "progress dialog already gone");
			}
		}
	}

	/**
	 * The View parameter lets layouts call this from android:onClick.
	 */
	public void finish(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Hidden before teardown so the dialog does not outlive the activity.
		hideProgress();
		CDAppManager.getAppManager().finishActivity(this);
		super.onDestroy();
	}
}
