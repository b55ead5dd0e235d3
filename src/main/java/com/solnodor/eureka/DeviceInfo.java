package com.solnodor.eureka;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * This class contains information about the user's device, such as OS, make, model,
 * carrier, and OS version.
 */
public class DeviceInfo {
	
	/** Returns SIM card network provider, or if that's not available,
	 * then returns the current registered network the cell phone is using,
	 * or if that's not available, then returns "unknown" for unknown carrier.
	 */
	public static String getDeviceCarrier(Context context) {
	    // Assumes the telephony service is present; a null manager here would throw.
	    TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    String carrier = telMgr.getSimOperatorName();
	    String network = telMgr.getNetworkOperatorName();
	    // An empty SIM operator name counts as missing, the same as null.
	    if (!isValidString(carrier)) {
	    	// Falls back to the registered network name, then to "unknown", so the result is never
	    	// null or empty.
	    	carrier = isValidString(network) ? network : "unknown";
	    }
	    return carrier;
	}
	
	
	/**
	 * Fixed value, not read from the device.
	 */
	public static String getDeviceOS() {
		return "ANDROID";
	}
	
	
	public static String getDeviceMake() {
		return Build.MANUFACTURER;
	}
	
	
	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	
	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}
	
	
	/** Return a nicely formatted summary string of all info gathered thus far. */
	public static final String getDeviceInfoSummary(Context context) {
		// Lines are joined with "\n" and the carrier comes last, so the summary never ends in a
		// newline.
		StringBuilder sb = new StringBuilder();
		sb.append("OS: ");
		sb.append(getDeviceOS());
		sb.append("\nOS build version: ");
		sb.append(getAndroidVersion());
		sb.append("\nMake: ");
		sb.append(getDeviceMake());
		sb.append("\nModel: ");
		sb.append(getDeviceModel());
		sb.append("\nCarrier: ");
		sb.append(getDeviceCarrier(context));
		return sb.toString();	
	}


	private static boolean isValidString(String string) {
		return string != null && string.length()>0;
	}

}
