package com.talvira.lib.util;

import android.util.Log;

/**
 * Log wrapper. The tag is a String as given, or the simple class name of the source object (or of
 * the class itself when a Class is passed).
 */
public class CDLogger {

	public static void e(Object source, String msg) {
		Log.e(tag(source), String.valueOf(msg));
	}

	public static void i(Object source, String msg) {
		Log.i(tag(source), String.valueOf(msg));
	}

	private static String tag(Object source) {
		if (source == null) {
			return "CDLogger";
		}
		if (source instanceof String) {
			return (String) source;
		}
		if (source instanceof Class) {
			return ((Class<?>) source).getSimpleName();
		}
		return source.getClass().getSimpleName();
	}
}
