/*
 * Abstract base for the app's fragments that inflates the subclass's layout once in onCreate and
 * hands the same root view back from the final onCreateView. The call order is fixed: onCreate
 * inflates root, then onCreateView checks it, runs initView, then startTask, and returns root.
 * Subclasses must supply the layout id, initView and two Bluetooth callbacks, which
 * onActivityResult picks between for request code 1000. When the fragment is shown again and
 * dataChanged returns true, resumeData runs.
 */
package com.talvira.vehiclepurifier.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvira.lib.util.CDLogger;
import com.talvira.vehiclepurifier.activity.MainActivity;

public abstract class BaseFragment extends Fragment {
	/**
	 * Uses the runtime class name, so each subclass gets its own tag.
	 */
	public String TAG = getClass().getSimpleName();
	private static String tag = "BaseFragment___log";
	public ViewGroup root;

	public final void showArguments(Bundle bundle) {
	}

	/**
	 * Searches only the root inflated in onCreate; calling it before onCreate throws
	 * NullPointerException because root is still null.
	 */
	public final View findViewById(int id) {
		return root.findViewById(id);
	}

	public abstract int getLayoutId();

	private final void setContentView(int layoutId) {
		// The layout is inflated with no parent, and root keeps this single tree for the
		// fragment's lifetime.
		root = (ViewGroup) LayoutInflater
				.from(getActivity())
				.inflate(layoutId, null);
	}

	public abstract void initView();

	public void startTask() {
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Since onCreate always fills root, this fires only if inflation left it null.
		if (root == null) {
			throw new IllegalStateException("root is null,id need to be provided");
		}
		initView();

		startTask();
		return root;
	}

	/**
	 * Clicking v casts the host to MainActivity; under any other host activity the click throws
	 * ClassCastException. A null view is ignored.
	 */
	public final void setSlideClick(View v) {
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					((MainActivity) getActivity()).toggle();
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 返回false,表示不需要刷新界面
	 */
	public boolean dataChanged() {
		return false;
	}

	public void resumeData() {
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Runs only when the fragment turns visible and dataChanged() returns true, for example
		// after a show() that follows a hide().
		if (!hidden && dataChanged()) {
			resumeData();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Fragment has no key callback of its own; this default returns false unless a subclass
	 * overrides it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	private boolean flag = false;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CDLogger.e(tag, "ddddddddddddaaaaaa");
			// Only request code 1000 is handled: RESULT_OK calls onBluetoothopen, and any other
			// result code calls onBluetoothcancel. Other request codes trigger neither.
			if(requestCode==1000&&resultCode==Activity.RESULT_OK){
				onBluetoothopen();
			}
			else if(requestCode ==1000&& resultCode!=Activity.RESULT_OK){
				onBluetoothcancel();
			}
	}
   public abstract void onBluetoothopen();
   public abstract void onBluetoothcancel();
}
