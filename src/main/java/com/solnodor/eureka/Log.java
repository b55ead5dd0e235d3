package com.solnodor.eureka;

/**
 * The SDK's log: forwards to android.util.Log only while ENABLED.
 */
public class Log {

	/**
	 * Off until EurekaCore.setLoggingEnabled(true). While it is false, d and e print nothing.
	 */
	public static boolean ENABLED = false;

	public static void d(String tag, String msg) {
		if (ENABLED) android.util.Log.d(tag, msg);
	}

	public static void d(Class<?> cls, String msg) {
		d(cls.getSimpleName(), msg);
	}

	public static void e(String tag, String msg) {
		if (ENABLED) android.util.Log.e(tag, msg);
	}
}
