/*
 * Public static front end for reading and changing a permission and for fetching a
 * terms-of-service URL from a remote server. A static initializer starts a thread that loads
 * SolnodorPrivacy.properties from the classpath, sets the server URL and an optional TLS context,
 * and then sets _initialized; the request classes and getMDN read those volatile fields.
 * getPermission, setPermission and getTOSUrl build a query string or JSON body from the device's
 * phone number, its carrier and, for AgoopTracking, its Android ID, then hand it to a request
 * task. A failure before the task starts is reported to the callback as an error plus a failed
 * response.
 */
package com.galvilor.privacy;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main entry point for interacting with the Solnodor Privacy SDK.
 * <p>
 * The following code is a usage example:
 * 
 * <pre>
 * <code>
 *  SolnodorPrivacyManager.getPermission(context, appName, PermissionType.MobileActivity,
 *			new IprivacyCallback() {
 *				public void getPermissionResponse(int returnCode, boolean currentMaValue) {
 *					showToastMessage(returnCode, currentMaValue ? &quot;ON&quot; : &quot;OFF&quot;);
 *				}
 *				public void setPermissionResponse(int arg0, boolean arg1) {}
 *				public void getTosResponse(int arg0, String arg1) {}
 *				public void error(String arg0, String arg1) {}
 *				});
 * </code>
 * </pre>
 * 
 * A 'returnCode' of 1 indicates the request was not successful. A returnCode of 0 indicates success.
 *
 */
public class SolnodorPrivacyManager {

	public static final String VERSION = "2.2.0";
	public static final int LOG_NONE = 0;
	public static final int LOG_ERROR = 1;
	public static final int LOG_DEBUG = 2;
	private static final String TAG = "Privacy Manager";

	/**
	 * Read on each debugLog and errorLog call; LOG_DEBUG enables both, LOG_ERROR only stack
	 * traces.
	 */
	private static int _logLevel = LOG_NONE;

	/**
	 * Used when the properties file is missing, cannot be read, or has no serverUrl key.
	 */
	private static String _serverDefaultUrl = "https://DEFAULT/";

	/**
	 * Null until the init thread sets it; volatile so that request threads see the value written
	 * there.
	 */
	private static volatile String _serverUrl = null;

	/**
	 * Stays null unless the properties file names both keystore settings; getSSLContext hands it
	 * out, and null means none was set up.
	 */
	private static volatile SSLContext _sslContext = null;

	/**
	 * Written last by the init thread, after _serverUrl and _sslContext, so reading true from this
	 * volatile also makes those earlier writes visible.
	 */
	private static volatile boolean _initialized = false;

	/**
	 * Relative paths appended to the server URL; permission calls for AgoopTracking prefix agoop/.
	 */
	private static String _permissionUrl = "v1/permission";
	private static String _termsUrl = "v1/tos";

	static {
		// Runs once, when the class is first used. Loading happens on its own thread so the first
		// call returns at once, and code that needs the server URL has to check isInitialized
		// first.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("PrivacyManager", "Initializing Solnodor Privacy SDK v"
						+ VERSION);
				Properties prop = new Properties();
				InputStream in = SolnodorPrivacyManager.class
						.getResourceAsStream("/SolnodorPrivacy.properties");
				if (in != null) {
					try {
						prop.load(in);
						in.close();
						_serverUrl = prop.getProperty("serverUrl",
								_serverDefaultUrl);

						debugLog("Setting server to: " + _serverUrl);

						// TLS is set up only when both the keystore name and its password are
						// given; otherwise _sslContext stays null.
						if (prop.containsKey("keystoreFile")
								&& prop.containsKey("keystoreFilePassword")) {
							debugLog("Setting up TLS with keystore "
									+ prop.getProperty("keystoreFile"));
							setupTLS(prop.getProperty("keystoreFile"),
									prop.getProperty("keystoreFilePassword"));
						}
					} catch (IOException e) {
						errorLog(e);
						// A read failure falls back to the default URL, so initialization still
						// completes.
						_serverUrl = _serverDefaultUrl;
					}
				} else {
					debugLog("failed to load SolnodorPrivacy.properties file from classpath.");
					_serverUrl = _serverDefaultUrl;
				}
				_initialized = true;
				debugLog("Initialization complete");
			}
		});
		t.start();
	}

	/**
	 * Check if the SDK is fully initialized.
	 * 
	 * @return true if it is and API calls can be safely made.
	 */
	static boolean isInitialized() {
		return _initialized;
	}

	/**
	 * Get the current TLS context to use for secure communications. Used for
	 * certificate pinning.
	 * 
	 * @return The current TLS context or null if never setup.
	 */
	static SSLContext getSSLContext() {
		return _sslContext;
	}

	public static void getPermission(Context context, String applicationId,
			PermissionType permissionType, IprivacyCallback cb) {
		try {
			String path = _permissionUrl;
			// AgoopTracking requests go under agoop/ and get false as the third constructor
			// argument; every other type passes true.
			if (permissionType.equals(PermissionType.AgoopTracking)) {
				path = "agoop/" + path;
			}

			// The whole path plus query string is the single parameter. buildPermissionGet throws
			// before any request is created when a type other than AgoopTracking has no phone
			// number.
			new GetPermissionRequest(context, cb, !permissionType
					.equals(PermissionType.AgoopTracking))
					.execute(new String[] { path
							+ buildPermissionGet(context, applicationId,
									permissionType) });
		} catch (Exception e) {
			errorLog(e);
			if (cb != null) {
				cb.error("getPermission", e.toString());
				// Errors thrown here, such as a missing phone number, are reported on the caller's
				// thread as an error and then a failed response with false.
				cb.getPermissionResponse(IprivacyCallback.STATUS_FAILED, false);
			}
		}
	}

	public static void setPermission(Context context, String applicationId,
			boolean newMaValue, PermissionType permissionType,
			IprivacyCallback cb) {
		try {
			String path = _permissionUrl;
			if (permissionType.equals(PermissionType.AgoopTracking)) {
				path = "agoop/" + path;
			}
			JSONObject jsonObject = buildPermissionSet(context, applicationId,
					permissionType, newMaValue);
			// Path and JSON body go as two parameters, which SetPermissionRequest reads as
			// params[0] and params[1].
			new SetPermissionRequest(context, newMaValue, cb, !permissionType
					.equals(PermissionType.AgoopTracking)).execute(new String[] {
					path, jsonObject.toString() });
		} catch (Exception e) {
			errorLog(e);
			if (cb != null) {
				cb.error("setPermission", e.toString());
				cb.setPermissionResponse(IprivacyCallback.STATUS_FAILED, false);
			}
		}
	}

	public static void getTOSUrl(Context context, String applicationId,
			PermissionType permissionType, IprivacyCallback cb) {
		try {
			// AgoopTracking has no terms URL; throwing routes it through the catch below, so the
			// callback gets an error and a failed response with an empty URL.
			if (permissionType.equals(PermissionType.AgoopTracking)) {
				throw new IllegalStateException("Agoop TOS undefined");
			}
			new GetTosRequest(context, cb).execute(new String[] { _termsUrl
					+ buildTosGet(context, applicationId, permissionType) });
		} catch (Exception e) {
			errorLog(e);
			if (cb != null) {
				cb.error("getTOSUrl", e.toString());
				cb.getTosResponse(IprivacyCallback.STATUS_FAILED, "");
			}
		}
	}

	/**
	 * Set the current logging level for the Solnodor Privacy SDK. The default
	 * is no logging.
	 * 
	 * <ul>
	 * <li>LOG_NONE - Turn off all logging.</li>
	 * <li>LOG_ERROR - Only log errors seen by the SDK.</li>
	 * <li>LOG_DEBUG - Log error and debug messages.</li>
	 * </ul>
	 * 
	 * @param level
	 *            The new log level to set.
	 */
	public static void setLogLevel(int level) {
		// Out-of-range levels are ignored and the current level is kept; setLogLevel(3), for
		// example, does nothing.
		if (level >= LOG_NONE && level <= LOG_DEBUG) {
			_logLevel = level;
		}
	}

	/**
	 * Get the current log level.
	 * 
	 * @return int the current log level.
	 * @see SolnodorPrivacyManager#setLogLevel(int)
	 */
	public static int getLogLevel() {
		return _logLevel;
	}

	static void debugLog(String string) {
		if (_logLevel < LOG_DEBUG) {
			return;
		}
		if (string == null) {
			return;
		}
		Log.d(TAG, string);
	}

	static void errorLog(Throwable t) {
		if (_logLevel >= LOG_ERROR) {
			// printStackTrace writes to System.err, not through Log under TAG.
			t.printStackTrace();
		}
	}

	/**
	 * True only when the network operator code matches one of the three codes that getCarrierDesc
	 * also handles; a null context, a null operator or any exception gives false.
	 */
	public static boolean isOptinSupported(Context context) {
		boolean result = false;
		if (context != null) {
			try {
				TelephonyManager tel = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				String networkOperator = tel.getNetworkOperator();
				if (networkOperator != null) {
					if (networkOperator.equals("310120"))
					{
						result = true;
					} else if (networkOperator.equals("311870"))
					{
						result = true;
					} else if (networkOperator.equals("311490"))
					{
						result = true;
					}
				}
				// The level check avoids building the message when debug output is off.
				if (getLogLevel() >= LOG_DEBUG && !result) {
					debugLog("Optin not supported (" + networkOperator + ")");
				}
			} catch (Exception e) {
				errorLog(e);
			}
		}
		return result;
	}

	private static String buildTosGet(Context context, String applicationId,
			PermissionType permissionType) throws Exception {
		boolean isAgoop = permissionType.equals(PermissionType.AgoopTracking);
		StringBuilder sb = new StringBuilder();
		sb.append("?");
		// addParam puts & before each pair, so substring(1) drops it from the first one:
		// "&targetIdType=M" becomes "targetIdType=M" right after the ?.
		sb.append(Utility.addParam("targetIdType", "M").substring(1));
		sb.append(Utility.addParam("targetIdOwner", getCarrierDesc(context)));
		sb.append(Utility.addParam("applicationId", applicationId));
		sb.append(Utility.addParam("permissionType", permissionType.toString()));

		// getMDN returns the number Base64-encoded, or an empty or null string when there is none.
		String phoneNumber = getMDN(context);
		if (isAgoop) {
			String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			sb.append(Utility.addParam("androidId", androidId));
		} else if ((phoneNumber == null) || (phoneNumber.length() == 0)) {
			throw new Exception("No phone number retrieved.");
		}
		if ((phoneNumber != null) && (phoneNumber.length() > 0)) {
			sb.append(Utility.addParam("targetId", phoneNumber));
		}

		return sb.toString();
	}

	/**
	 * Produces exactly the same query as buildTosGet; callers differ only in the path placed in
	 * front of it.
	 */
	private static String buildPermissionGet(Context context,
			String applicationId, PermissionType permissionType)
			throws Exception {
		boolean isAgoop = permissionType.equals(PermissionType.AgoopTracking);
		StringBuilder sb = new StringBuilder();
		sb.append("?");
		sb.append(Utility.addParam("targetIdType", "M").substring(1));
		sb.append(Utility.addParam("targetIdOwner", getCarrierDesc(context)));
		sb.append(Utility.addParam("applicationId", applicationId));
		sb.append(Utility.addParam("permissionType", permissionType.toString()));
		String phoneNumber = getMDN(context);
		if (isAgoop) {
			String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			sb.append(Utility.addParam("androidId", androidId));
		} else if ((phoneNumber == null) || (phoneNumber.length() == 0)) {
			throw new Exception("No phone number retrieved.");
		}
		if ((phoneNumber != null) && (phoneNumber.length() > 0)) {
			sb.append(Utility.addParam("targetId", phoneNumber));
		}
		return sb.toString();
	}

	/**
	 * The body holds the same fields as the query from buildPermissionGet, plus newValue as PERMIT
	 * or DENY. A JSONException is logged and the partly filled object is still returned, while the
	 * missing-number Exception propagates to setPermission.
	 */
	private static JSONObject buildPermissionSet(Context context, String appId,
			PermissionType permissionType, boolean newMaValue) throws Exception {
		boolean isAgoop = permissionType.equals(PermissionType.AgoopTracking);
		JSONObject jObject = new JSONObject();
		try {
			String newValue = "DENY";
			if (newMaValue) {
				newValue = "PERMIT";
			}
			String phoneNumber = getMDN(context);
			// The Android ID is read for every type but only put into the body for AgoopTracking.
			String id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			if (isAgoop) {
				jObject.put("androidId", id);
			} else if ((phoneNumber == null) || (phoneNumber.length() == 0)) {
				throw new Exception("No phone number retrieved.");
			}

			if ((phoneNumber != null) && (phoneNumber.length() > 0)) {
				jObject.put("targetId", getMDN(context));
			}

			jObject.put("targetIdType", "M");
			jObject.put("targetIdOwner", getCarrierDesc(context));
			jObject.put("applicationId", appId);
			jObject.put("newValue", newValue);
			jObject.put("permissionType", permissionType.toString());
		} catch (JSONException je) {
			errorLog(je);
		}
		return jObject;
	}

	static String getServerUrl() {
		return _serverUrl;
	}

	/**
	 * Emulator builds, recognized by their build fingerprint, get the same name as the first
	 * operator code; unmatched operators and failures give an empty string.
	 */
	public static String getCarrierDesc(Context context) {
		String carrierName = "";
		try {
			if (Build.FINGERPRINT.startsWith("generic")
					|| Build.FINGERPRINT.startsWith("unknown")) {
				carrierName = "Sprint";
			} else {
				TelephonyManager manager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				String carrierNumber = manager.getNetworkOperator();
				if (carrierNumber != null) {
					if (carrierNumber.equals("310120")) {
						carrierName = "Sprint";
					} else if (carrierNumber.equals("311870")) {
						carrierName = "Boost";
					} else if (carrierNumber.equals("311490")) {
						carrierName = "Virgin";
					}
				}
			}
		} catch (Exception e) {
			errorLog(e);
		}
		return carrierName;
	}

	public static String getCarrierPrivacyUrl(Context context) {
		// The default is kept when the context is null, the operator is unmatched, or anything
		// throws; exceptions here are swallowed without logging.
		String privacyurl = "www.Sprint.com/privacy";

		try {
			if (context != null) {
				TelephonyManager tel = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				String networkOperator = tel.getNetworkOperator();
				if (networkOperator != null) {
					if (networkOperator.equals("310120"))
					{
						privacyurl = "www.sprint.com/privacy";
					} else if (networkOperator.equals("311870"))
					{
						privacyurl = "www.boostmobile.com/privacy";
					} else if (networkOperator.equals("311490"))
					{
						privacyurl = "www.virginmobileusa.com/privacy";
					}
				}
			}
		} catch (Exception e) {
		}

		return privacyurl;
	}

	// Emulators and the staging server use a fixed test number
	private static String getMDN(Context context) {
		String phoneNumber = "";
		try {
			if (Build.FINGERPRINT.startsWith("generic")
					|| Build.FINGERPRINT.startsWith("unknown")) {
				phoneNumber = "5555550100";
			} else {
				// The server URL is only checked after initialization, since _serverUrl is null
				// before then; until then a real device reads its own line number.
				if (isInitialized() && getServerUrl().contains("pm-sta.")) {
					phoneNumber = "5555550100";
				} else {
					TelephonyManager tMgr = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					// getLine1Number may return null or empty; either is passed through, and
					// callers treat both as no number.
					phoneNumber = tMgr.getLine1Number();
				}
			}
		} catch (Exception e) {
			errorLog(e);
		}

		if ((phoneNumber != null) && (phoneNumber.length() > 0)) {
			// Base64.DEFAULT ends the output with a newline, which addParam URL-encodes and the
			// JSON carries as is; ten digits, for example, give 16 Base64 characters plus that
			// newline. getBytes uses the platform default charset.
			phoneNumber = Base64.encodeToString(phoneNumber.getBytes(),
					Base64.DEFAULT);
		}
		return phoneNumber;
	}

	/**
	 * Builds the TLS context from a bundled BKS trust store and the named BKS key store, both read
	 * from the classpath. The same password opens the key store and its keys, so the context
	 * presents a client key and trusts certificates that chain to that trust store.
	 */
	private static void setupTLS(String keystoreFile, String keystoreFilePassword) {
		final String SSL_PROTOCOL_NAME = "TLS";
		try {
			// Setup root Trust Store
			InputStream trustIs = SolnodorPrivacyManager.class
					.getResourceAsStream("/starfield_class2_ca_and_intermediate.bks");
			KeyStore trustStore = KeyStore.getInstance("BKS");
			trustStore.load(trustIs, null);
			trustIs.close();

			// Setup Key Store
			KeyStore serverKs = KeyStore.getInstance("BKS");
			InputStream serverKsIs = SolnodorPrivacyManager.class
					.getResourceAsStream("/" + keystoreFile);
			serverKs.load(serverKsIs, keystoreFilePassword.toCharArray());
			serverKsIs.close();

			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
			KeyManagerFactory kmf = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(serverKs, keystoreFilePassword.toCharArray());

			_sslContext = SSLContext.getInstance(SSL_PROTOCOL_NAME);
			_sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		} catch (Exception e) {
			// Any failure is rethrown as an AssertionError, an Error rather than an Exception.
			throw new AssertionError(e);
		}
	}
}
