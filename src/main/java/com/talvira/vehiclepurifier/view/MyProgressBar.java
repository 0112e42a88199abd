/*
 * Builds the loading dialog's content in code when the dialog is created. The panel is vertical
 * and centred, and holds a spinner plus a text line only for a non-empty message. All sizes are
 * converted from dp, so they scale with screen density.
 */
package com.talvira.vehiclepurifier.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loading dialog: a spinner with an optional message under it, on a dark rounded panel. The theme
 * passed in (R.style.dialog) gives the dialog window its look.
 */
public class MyProgressBar extends Dialog {
	private final String message;

	/**
	 * Creates the dialog without a message, so the panel shows the spinner alone.
	 */
	public MyProgressBar(Context context, int themeResId) {
		this(context, themeResId, null);
	}

	public MyProgressBar(Context context, int themeResId, String message) {
		super(context, themeResId);
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getContext();
		// The same padding goes on all four sides; at density 2.0 that is 40 px.
		int padding = dp(context, 20);

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER);
		panel.setPadding(padding, padding, padding, padding);
		panel.setMinimumWidth(dp(context, 120));
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xcc000000);
		background.setCornerRadius(dp(context, 8));
		panel.setBackgroundDrawable(background);

		panel.addView(new ProgressBar(context), new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// A null message and an empty message both skip the text view.
		if (message != null && message.length() > 0) {
			TextView text = new TextView(context);
			text.setText(message);
			text.setTextColor(0xffffffff);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			text.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = dp(context, 12);
			panel.addView(text, params);
		}
		setContentView(panel);
	}

	/**
	 * Converts dp to whole pixels by the display density, truncating the fraction: 12 dp at
	 * density 1.5 is 18 px, and 8 dp at density 1.33 gives 10.64, cast to 10.
	 */
	private static int dp(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}
}
