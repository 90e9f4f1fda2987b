/*
 * Reads Android system properties through reflection on android.os.SystemProperties, which the
 * public SDK does not expose directly.
 */
package com.htc.tetheringguard;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemProps {
	private final static String TAG = SystemProps.class.getSimpleName();

	/**
	 * Any reflection or invocation failure is only logged, so the caller's default value is
	 * returned.
	 */
	public static int getSystemInt(String name, int value) {
		// use default value if reflection failed.
		int results = value;
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Object obj = null; // static methods
			Method method = clazz.getDeclaredMethod("getInt", String.class, int.class);
			results = (Integer) method.invoke(obj, name, value);
		} catch (Exception e) {
			Log.d(TAG, "getSystemProperties fail, e=" + e.toString());
		}
		return results;
	}

	/**
	 * Returns null if the lookup through reflection fails.
	 */
	public static String getSystemProperty(String name) {
		String value = null;
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Object obj = null; // static methods
			value = (String) clazz.getDeclaredMethod("get", String.class).invoke(obj, name);
		} catch (Exception e) {
			Log.d(TAG, "getSystemProperties fail, e=" + e.toString());
		}
		return value;
	}
}
