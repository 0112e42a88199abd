package com.talvira.vehiclepurifier.entity;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvira.lib.CDApplication;

/**
 * Row holder for CommonAdapter: inflates one row layout, keeps it in the row's tag and caches the
 * row's child views by id, so each id is looked up only once per row.
 */
public class ViewHolder {
	private final SparseArray<View> views = new SparseArray<View>();
	private final View convertView;
	private final int layoutId;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		this.layoutId = layoutId;
		convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		convertView.setTag(this);
	}

	/**
	 * Returns the holder of a recycled row built from the same layout, or inflates a new row.
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView != null && convertView.getTag() instanceof ViewHolder) {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder.layoutId == layoutId) {
				return holder;
			}
		}
		return new ViewHolder(context, parent, layoutId);
	}

	/** The row view. */
	public View getConvertView() {
		return convertView;
	}

	/**
	 * The child view with this id, or null when the row has none.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			view = convertView.findViewById(viewId);
			views.put(viewId, view);
		}
		return (T) view;
	}

	/** Sets the text of the TextView with this id. */
	public ViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	/** Loads the image at url into the ImageView with this id, through the app's bitmap loader. */
	public ViewHolder setImageByUrl(int viewId, String url) {
		ImageView view = getView(viewId);
		CDApplication.utilAsyncBitmap.get(url, view);
		return this;
	}
}
