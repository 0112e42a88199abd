/*
 * Closes the soft keyboard by asking the input method manager to hide it for the window of the
 * activity's focused view.
 */
package com.talvira.vehiclepurifier.tool;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputMethodUtils {

	/** Hides the soft keyboard of the activity's focused view, if any. */
	public static void hide(Context context) {
		// Other contexts have no focused view, so nothing happens.
		if (!(context instanceof Activity)) {
			return;
		}
		View focus = ((Activity) context).getCurrentFocus();
		if (focus != null) {
			InputMethodManager manager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
}
