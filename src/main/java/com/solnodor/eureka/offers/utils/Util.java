/*
 * Static helpers for an Android offers app: unit and screen-size checks, carrier detection,
 * cached-location lookups, orientation locking, dialogs, logging switches and a log export path.
 * Nothing here keeps its own mutable state. Shared data lives in SharedPreferences, under the
 * cached-coordinate keys and the interest labels, and in the static Log flag. Log export runs in a
 * fixed order. saveLogs dumps logcat into a fixed cache file, then sendLogs attaches that same
 * file to an email intent and lets the user pick a mail app. Carrier detection chains cheap
 * TelephonyManager checks before launching getprop processes.
 */
package com.solnodor.eureka.offers.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.flurry.android.FlurryAgent;
import com.onelouder.adlib.AdView;
import com.parse.Parse;
import com.solnodor.eureka.DeviceInfo;
import com.solnodor.eureka.EurekaCore;
import com.solnodor.eureka.offers.MainActivity;
import com.solnodor.eureka.offers.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so each helper reads what it needs from the Context, preferences or
 * Activity it is passed.
 */
public class Util {
	/**
	 * Preference keys for the cached coordinates. They are read with getString, so the values must
	 * be stored as strings.
	 */
	public static final String CACHED_LAT_KEY = "CachedLat";
	public static final String CACHED_LON_KEY = "CachedLon";
	/**
	 * Sentinel defaults returned when a coordinate is missing. hasCachedLocation compares against
	 * them, so a stored value equal to a sentinel reads as absent.
	 */
	public static final String NO_CACHED_LAT = "NoCachedLat";
	public static final String NO_CACHED_LON = "NoCachedLon";

	public static final String SERVER_URL = "http://zone-test.offers.example/offers/offers-api/maf/v1/device/register";

	/**
	 * These match the literals that getCarrierName(context, true) normalizes carrier names to.
	 */
	public static final String CARRIER_SPRINT = "Sprint";
	public static final String CARRIER_BOOST = "Boost";

	// Google project id
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Tag used on log messages.
	 */
	public static final String TAG = "SpotLightGCM";

	/**
	 * Receivers must register for this exact action and read the text under EXTRA_MESSAGE. With no
	 * receiver registered, the broadcast is simply dropped.
	 */
	public static final String DISPLAY_MESSAGE_ACTION = "com.sprint.spotlight.DISPLAY_MESSAGE";

	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */

	public static void displayMessage(Context context, String message) {
		Log.d("Morgan", "Inside Display Messgae");
		// Uses a broadcast instead of touching any view, so this can be called from non-UI code
		// such as a background receiver.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}

	/**
	 * This method converts density independent pixels to device specific pixels.
	 * 
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @param dp
	 *            A value in dp (density independent pixels) unit. Which we need
	 *            to convert into pixels
	 * @return int A value to represent Pixels equivalent to dp according
	 *         to device
	 */
	public static int dpToPixels(Context context, float dp) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Adding 0.5f before the int cast rounds to nearest for non-negative values. For example,
		// 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5px. Negative dp truncates toward zero
		// instead.
		int px = (int) (dp * (metrics.density) + 0.5f);
		return px;
	}

	/**
	 * This method converts device specific pixels to density independent pixels.
	 * 
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @param px
	 *            A value in px (Pixels) unit. Which we need to convert into dp
	 * @return float A float value to represent dp equivalent to px value
	 */
	public static float pixelsToDp(Context context, float px) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Divides by 160f, the baseline density, so the int densityDpi is not divided as an
		// integer. For example, 300px at densityDpi 480 gives 480/160 = 3.0, so 100dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		// getSize reports the usable size for the current rotation, so width and height swap when
		// the device turns.
		display.getSize(size);
		int width = size.x;
		return width;
	}

	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		return height;
	}

	public static final int SW_720_DP = 720;
	public static final int SW_600_DP = 600;

	/**
	 * This method finds current device screen size is at-least 600dp or more
	 * 
	 * @param context
	 *            reference of current activity or other Context variable to get
	 *            Resources
	 * @return boolean True if a device is either of 7+ inch.
	 */
	public static boolean sw600dp(Context context) {
		// smallestScreenWidthDp is the shorter side and does not change with rotation. A 600x960dp
		// screen passes this check but fails sw720dp.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= SW_600_DP;
	}

	/**
	 * This method finds current device screen size is at-least 720dp or more
	 * 
	 * @param context
	 *            reference of current activity or other Context variable to get
	 *            Resources
	 * @return boolean True if a device is of 10+ inch.
	 */
	public static boolean sw720dp(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= SW_720_DP;
	}

	public static void backupDataChanged(Context context) {
		// dataChanged only schedules a backup request. The backup agent runs later, at the
		// system's choice.
		BackupManager bm = new BackupManager(context);
		bm.dataChanged();
	}

	public static boolean isPackageInstalled(Context context, String pName) {
		PackageManager pm = context.getPackageManager();
		try {
			// A successful lookup means installed. The GET_ACTIVITIES details are fetched but
			// discarded, and NameNotFoundException maps to false.
			pm.getPackageInfo(pName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean eventsAvailable() {
		return false;
	}

	/**
	 * @param context
	 * @param prefEditor
	 * @param userInterests
	 *            Should never be empty, otherwise no interest gets marked in
	 *            Shared Preferences
	 */
	public static void cacheUserInterests(Context context, SharedPreferences.Editor prefEditor,
			ArrayList<String> userInterests) {

		Resources res = context.getResources();

		// Populate list with all supported user interests
		ArrayList<String> availableInterests = new ArrayList<String>(6);
		availableInterests.add(res.getString(R.string.shopping_label));
		availableInterests.add(res.getString(R.string.entertainment_label));
		availableInterests.add(res.getString(R.string.travel_label));
		availableInterests.add(res.getString(R.string.food_label));
		availableInterests.add(res.getString(R.string.fashion_label));
		availableInterests.add(res.getString(R.string.technology_label));

		// Iterate and mark Interest in CACHED combination
		for (String userInterest : userInterests) {
			for (String availableInterest : availableInterests) {
				if (userInterest.equalsIgnoreCase(availableInterest)) {
					prefEditor.putBoolean(availableInterest, true);
				} else if(userInterest.equalsIgnoreCase("gadgets/technology")&& 
						availableInterest.equals(res.getString(R.string.technology_label))){
							prefEditor.putBoolean(availableInterest, true);
						}
			}
		}

		// commit Changes to SharedPreference
		prefEditor.commit();
	}

	public static String getCachedLat(SharedPreferences prefs) {
		// Returns the stored string, or the NO_CACHED_LAT sentinel when the key is missing.
		return prefs.getString(CACHED_LAT_KEY, NO_CACHED_LAT);
	}

	public static String getCachedLon(SharedPreferences prefs) {
		return prefs.getString(CACHED_LON_KEY, NO_CACHED_LON);
	}

	public static boolean hasCachedLocation(SharedPreferences prefs) {
		// True only when both coordinates are stored. With a latitude but no longitude, the result
		// is false.
		return !(getCachedLat(prefs).equals(NO_CACHED_LAT) || getCachedLon(prefs).equals(
				NO_CACHED_LON));
	}

	public static boolean isSprintUser(Context context) {
		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Short-circuits left to right. The two getprop lookups launch processes, so they run only
		// when the earlier TelephonyManager checks fail. A failed lookup returns an empty string,
		// which matches nothing.
		return isSprintCarrierName(telMgr.getNetworkOperatorName())
				|| isSprintCarrierName(telMgr.getSimOperatorName())
				|| isSprintCarrierName(getCarrierNameByGetProp())
				|| isSprintOperator(telMgr.getNetworkOperator())
				|| isSprintOperator(telMgr.getSimOperator()) 
				|| isSprintOperator(getCarrierOperatorByGetProp());
	}
	
	public static String getCarrierName(Context context) {
		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Reads the SIM's operator name, which is empty when no SIM operator is known.
		return telMgr.getSimOperatorName();
	}


	public static String getCarrierName(Context context, boolean formatForSprint) {
		String carrier = getCarrierName(context);
		if (formatForSprint) {
			// A substring match in capitalized or lowercase form only. An all-caps name passes
			// through unchanged. The first literal is tested first, so a name containing both
			// becomes the first.
			if(carrier.contains("Sprint") || carrier.contains("sprint")){
				carrier = "Sprint";
			} else if(carrier.contains("Boost") || carrier.contains("boost")){
				carrier = "Boost";
			}
		} else {
			carrier = Util.getCarrierName(context);
		}
		return carrier;
	}

	private static boolean isSprintCarrierName(String carrier) {
		// Whole-string equality, ignoring case, unlike the substring test in getCarrierName. A
		// name with extra words does not match.
		return (carrier.equalsIgnoreCase("Sprint")
				|| carrier.equalsIgnoreCase("Boost"));
	}

	private static boolean isSprintOperator(String operator) {
		// Exact, case-sensitive match against one fixed code string, so surrounding whitespace
		// defeats it.
		return (operator.equals("310120"));
	}

	private static String getCarrierNameByGetProp() {
		try {
			// Merges stderr into stdout so that reading a single stream drains all of the
			// command's output.
			Process process = new ProcessBuilder().command("getprop",
					"ro.cdma.home.operator.alpha").redirectErrorStream(true).start();

			InputStream in = process.getInputStream();

			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			StringBuilder total = new StringBuilder();
			String line;
			// Lines are joined without separators, so a one-line property comes back without its
			// trailing newline.
			while ((line = r.readLine()) != null) {
				total.append(line);
			}

			// The process is destroyed only after its output has been read to end of stream.
			process.destroy();
			return total.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as getprop not being present, yields an empty string, which the
			// callers' comparisons treat as no match.
			return "";
		}
	}

	private static String getCarrierOperatorByGetProp() {
		try {
			// Same process pattern as getCarrierNameByGetProp, but reads the numeric operator
			// property that isSprintOperator compares.
			Process process = new ProcessBuilder().command("getprop",
					"ro.cdma.home.operator.numeric").redirectErrorStream(true).start();

			InputStream in = process.getInputStream();

			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				total.append(line);
			}

			process.destroy();
			return total.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Combines rotation with the display's aspect to choose a fixed orientation, so devices that
	 * are naturally portrait and naturally landscape both lock correctly.
	 */
	public static void lockOrientation(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		int width = size.x;
		switch (rotation) {
		// For example, a phone at ROTATION_90 is wider than tall and locks to LANDSCAPE. A device
		// held in portrait at the same rotation locks to REVERSE_PORTRAIT.
		case Surface.ROTATION_90:
			if (width > height)
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			break;
		case Surface.ROTATION_180:
			if (height > width)
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			else
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		case Surface.ROTATION_270:
			if (width > height)
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			else
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		// Covers ROTATION_0 and any unexpected value.
		default:
			if (height > width)
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	public static void unlockOrientation(Activity activity) {
		// UNSPECIFIED undoes lockOrientation and hands orientation choice back to the system.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public static boolean intentCanBeHandled(Context context, Intent intent) {
		PackageManager manager = context.getPackageManager();
		List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
		// True when at least one activity resolves. With flags 0, activities without the DEFAULT
		// category are counted too.
		if (infos.size() > 0) {
			return true;
		}
		return false;
	}

	public static Runnable getAdViewRunnable(final AdView adView) {

		// The runnable holds a reference to adView, so the view stays reachable until the runnable
		// itself is dropped.
		Runnable adViewResumeRunnable = new Runnable() {
			@Override
			public void run() {
				adView.resume();
			}
		};

		return adViewResumeRunnable;
	}

	public static void saveAndSendLogs(Context context) {
		// Order matters because sendLogs attaches the file that saveLogs writes. A save failure is
		// only printed, and the email is still offered.
		saveLogs(context);
		sendLogs(context);
	}

	private static void saveLogs(Context context) {
		try {
			File cacheFile = getLogCacheFile(context);
			// Turns a missing file into an exception so the single catch handles it, and nothing
			// is written.
			if (cacheFile == null)
				throw new FileNotFoundException("getLogCacheFile returned null");
			String logString = getLogs();
			// getLogs returns null only after an IOException, and in that case the file is left as
			// it was.
			if (logString != null) {
				OutputStream fos = new FileOutputStream(cacheFile);
				try {
					// FileOutputStream truncates the file, so each save replaces the previous log.
					// getBytes uses the platform default charset. The finally block closes the
					// stream even if the write throws.
					fos.write(logString.getBytes());
				} finally {
					fos.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void sendLogs(final Context context) {

		// This mailto: SENDTO intent is used only to find email clients and is never started. The
		// ACTION_SEND intent, which can carry the attachment, is the one launched.
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		String uriText = "mailto:" + Uri.encode("support@offers.example");
		sendIntent.setData(Uri.parse(uriText));

		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@offers.example" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.subject_bug_report));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getSupportEmailBody(context));
		// getLogCacheFile is called again and returns the same fixed path that saveLogs wrote to.
		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(getLogCacheFile(context)));

		ArrayList<ResolveInfo> resolveInfos = (ArrayList<ResolveInfo>) context
				.getPackageManager().queryIntentActivities(sendIntent, 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.send_email));

		final ShareIntentGridAdapter adapter = new ShareIntentGridAdapter(context, resolveInfos);

		// The clicked row index maps back to its ResolveInfo through the adapter, so the adapter's
		// item order must match the order of resolveInfos.
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ResolveInfo info = adapter.getItem(which);
				// setClassName targets the chosen activity directly and bypasses the system
				// chooser. Showing the dialog requires an Activity context.
				emailIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				context.startActivity(emailIntent);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private static String getLogs() {
		try {
			// The -d flag makes logcat dump its current buffer and exit, so the read loop ends.
			Process process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			StringBuilder log = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// readLine strips line terminators, so each line is re-terminated with a newline.
				log.append(line + "\n");
			}
			bufferedReader.close();
			process.destroy();
			return log.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static File getLogCacheFile(Context context) {
		File cacheFile = null;
		try {
			// A fixed file name means each save overwrites one file, and sendLogs can locate it
			// again.
			cacheFile = new File(context.getExternalCacheDir(),
					"eureka_offers_logs.txt");
			boolean exists = cacheFile.exists();
			// createNewFile runs only when the file is missing, so false here means creation
			// failed and the method returns null.
			if (!exists)
				exists = cacheFile.createNewFile();

			if (!exists) {
				cacheFile = null;
			}
		} catch (IOException e) {
			cacheFile = null;
			e.printStackTrace();
		}
		return cacheFile;
	}

	public static String getSupportEmailBody(Context context) {
		// The body is the prefix, a blank line, the device summary and then a version line. The
		// version is empty if the package lookup failed.
		String body = context.getString(R.string.contact_support_body_prefix);

		body += "\n\n";
		body += DeviceInfo.getDeviceInfoSummary(context);

		body += "\nEureka Offers version: " + getVersionNumber(context);

		return body;
	}

	public static String getVersionNumber(Context context) {
		String versionName = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionName can itself be null when the manifest sets none, and it then concatenates
			// as "null".
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static String getVersionCode(Context context) {
		String code = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The int versionCode becomes text. An empty string means the lookup of the app's own
			// package failed.
			code = String.valueOf(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return code;
	}

	public static boolean getLocationServicesEnabled(Context context) {
		LocationManager lm = null;
		boolean gps_enabled = false;
		boolean network_enabled = false;
		if (lm == null)
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// An exception from either provider check is printed and counts as disabled, so the
			// other provider still decides the result.
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return gps_enabled || network_enabled;
	}

	/*
	 * This method shows the location dialog where user can allow to open GPS of
	 * its device or may not allow. The basic implementation involves three
	 * steps 1. DialogInterface.OnClickListener onPositiveClick = new
	 * DialogInterface.OnClickListener(); 2. DialogInterface.OnClickListener
	 * onNegativeClick = new DialogInterface.OnClickListener(); 3.
	 * UiHelper.showDialog(context,
	 * context.getString(R.string.enable_location),
	 * context.getString(textId),context.getString(R.string.dialog_ok),
	 * context.getString(R.string.dialog_cancel),
	 * onPositiveClick,onNegativeClick, R.layout.dont_ask_checkbox, true);
	 */
	public static void showLocationDialog(final Context context, int textId,
			boolean showCheckbox) {
		// Both listeners share one editor. The checkbox is looked up by id and found only if the
		// dont_ask_checkbox layout was added. Without it, cb is null and the preference is left
		// unchanged.
		final SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

		DialogInterface.OnClickListener onPositiveClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Open the location settings
				CheckBox cb = (CheckBox) ((AlertDialog) dialog).findViewById(R.id.dontAskCB);
				if (cb != null) {
					// Stores the inverse of the checkbox: when it is ticked, CHECK_GPS_KEY becomes
					// false.
					prefEditor.putBoolean(Constants.CHECK_GPS_KEY, !cb.isChecked()).commit();
				}
				// Action string for the system location-source settings screen.
				Intent myIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
				context.startActivity(myIntent);
			}
		};

		DialogInterface.OnClickListener onNegativeClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CheckBox cb = (CheckBox) ((AlertDialog) dialog).findViewById(R.id.dontAskCB);
				if (cb != null) {
					prefEditor.putBoolean(Constants.CHECK_GPS_KEY, !cb.isChecked()).commit();
				}
				dialog.dismiss();
			}
		};

		// The two UiHelper calls differ only in passing the checkbox layout.
		if (showCheckbox) {
			UiHelper.showDialog(context, context.getString(R.string.enable_location),
					context.getString(textId), context.getString(R.string.dialog_ok),
					context.getString(R.string.dialog_cancel), onPositiveClick,
					onNegativeClick, R.layout.dont_ask_checkbox, true);
		} else {
			UiHelper.showDialog(context, context.getString(R.string.enable_location),
					context.getString(textId), context.getString(R.string.dialog_ok),
					context.getString(R.string.dialog_cancel), onPositiveClick,
					onNegativeClick, true);
		}
	}

	public static void restartApp(Context context){
		Intent restartAppIntent = new Intent(context, MainActivity.class);
		int pendingIntentId = 123456;
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so a
		// repeated restart schedules only the latest launch.
		PendingIntent mPendingIntent = PendingIntent.getActivity(context, pendingIntentId, restartAppIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The alarm must be set before System.exit, because nothing runs after the exit. An RTC
		// alarm does not wake a sleeping device, so the relaunch can wait until the device next
		// wakes.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
		System.exit(0);
	}

	public static ProgressDialog getLoadingDialog(Context context, boolean cancelable) {
		// The dialog is returned unshown, so the caller decides when to call show().
		ProgressDialog mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setCancelable(cancelable);
		mProgressDialog.setMessage(context.getString(R.string.loading_message));
		return mProgressDialog;
	}

	public static ProgressDialog getLoadingDialog(Context context, int theme,
			boolean cancelable) {
		// The theme applies through the wrapper, while the message string is still read from the
		// original context.
		ContextThemeWrapper ctw = new ContextThemeWrapper(context, theme);
		ProgressDialog mProgressDialog = new ProgressDialog(ctw);
		mProgressDialog.setCancelable(cancelable);
		mProgressDialog.setMessage(context.getString(R.string.loading_message));
		return mProgressDialog;
	}

	public static void setAllLogging(boolean enabled) {
		// Switches all logging sinks together. The Log flag is static, so the setting applies to
		// every later Log call in the process.
		Log.ENABLED = enabled;
		EurekaCore.setLoggingEnabled(enabled);
		FlurryAgent.setLogEnabled(enabled);

		if (enabled) {
			Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);
			FlurryAgent.setLogLevel(android.util.Log.VERBOSE);
			AdView.enableDiagnostics();
		} else {
			Parse.setLogLevel(Parse.LOG_LEVEL_NONE);
			// When logging is disabled, Flurry's level is set to ERROR and its log flag is cleared
			// as well.
			FlurryAgent.setLogLevel(android.util.Log.ERROR);
			AdView.disableDiagnostics();
		}
	}

	public static String readRawToString(Context context, int resource) {
		// A missing resource id makes openRawResource throw Resources.NotFoundException, which is
		// not caught here.
		InputStream inputStream = context.getResources().openRawResource(resource);

		Writer writer = new StringWriter();

		// The text is decoded as UTF-8 in chunks of up to 10240 chars. For example, a 15000-char
		// file is read as 10240 and then 4760.
		char[] buffer = new char[10240];
		try {
			Reader reader = new BufferedReader(
					new InputStreamReader(inputStream, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				// Only the n chars filled are written, since the rest of the buffer can still hold
				// data from the previous chunk.
				writer.write(buffer, 0, n);
			}
			inputStream.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// After a read error, the result is whatever was read before the failure, possibly an
		// empty string.
		return writer.toString();
	}
}
