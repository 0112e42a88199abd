package com.talvira.vehiclepurifier.view.wheel;

import android.content.Context;
import android.util.TypedValue;

/**
 * The items of a WheelView: an array whose elements are shown as their toString() text, at a
 * 16sp text size.
 */
public class ArrayWheelAdapter<T> {
	private static final int TEXT_SIZE_SP = 16;

	private final T[] items;
	private final float textSize;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
		this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				context.getResources().getDisplayMetrics());
	}

	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	/** The text of the item at index, or null when index is out of range. */
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		T item = items[index];
		return item == null ? "" : item.toString();
	}

	/** The items' text size in pixels. */
	public float getTextSize() {
		return textSize;
	}
}
