/*
 * get answers from the memory cache when it can; otherwise it shows the placeholder set by setRes
 * and queues a download on one of two worker threads, which caches the bitmap by URL and posts it
 * to the main thread.
 */
package com.talvira.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs into ImageViews off the main thread, showing a placeholder until the image
 * arrives, with a small memory cache.
 */
public class UtilAsyncBitmap {
	/**
	 * LruCache counts entries here because sizeOf is not overridden, so at most 20 bitmaps stay
	 * cached whatever their pixel size.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
	private final ExecutorService pool = Executors.newFixedThreadPool(2);
	private int placeholder;

	public void setRes(int drawableId) {
		placeholder = drawableId;
	}

	public void get(final String url, final ImageView view) {
		// The tag records the latest URL asked for, so a recycled view re-requested before an
		// older download ends ignores that older result when it arrives.
		view.setTag(url);
		Bitmap cached = url == null ? null : cache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		if (placeholder != 0) {
			view.setImageResource(placeholder);
		}
		// Null and non-http URLs keep the placeholder and start no download.
		if (url == null || !url.startsWith("http")) {
			return;
		}
		pool.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(url);
				if (bitmap == null) {
					return;
				}
				cache.put(url, bitmap);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (url.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap load(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(20000);
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
				connection.disconnect();
			}
		} catch (Exception e) {
			CDLogger.e("UtilAsyncBitmap", "load failed: " + url + " " + e);
			return null;
		}
	}
}
