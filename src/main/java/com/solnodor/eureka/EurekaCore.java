/*
 * Static front for the offers server. initialize reads the server url from the bundled properties
 * and builds the Volley queue and data manager that every later call shares, so it must run before
 * any request. Each public request method builds a Uri from the server url, a path and query
 * parameters, then hands it to get or send, which logs the url and queues a JsonObjectRequest. The
 * same EurekaCallback object receives both the JSON answer and any Volley error. The only state
 * kept between calls is the three static fields.
 */
package com.solnodor.eureka;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the Eureka SDK: sends each request to the offers server through Volley and hands
 * the answer to the given EurekaCallback. The server's address is the serverUrl setting of
 * eureka.properties on the classpath.
 */
public class EurekaCore {

	private static final String TAG = EurekaCore.class.getSimpleName();
	/**
	 * The leading slash makes Class.getResourceAsStream look up eureka.properties at the classpath
	 * root, not beside this class's package.
	 */
	private static final String PROPERTIES = "/eureka.properties";

	private static String mServerUrl;
	private static RequestQueue mRequestQueue;
	private static EurekaDataManager mDataManager;

	/**
	 * Must run before any request or getter, since every request method reads mServerUrl and
	 * mRequestQueue. A second call replaces the url, the queue and the data manager. The queue and
	 * data manager get the application context, not the context passed in.
	 */
	public static synchronized void initialize(Context context) {
		Context appContext = context.getApplicationContext();
		Properties prop = new Properties();
		try {
			InputStream in = EurekaCore.class.getResourceAsStream(PROPERTIES);
			prop.load(in);
			in.close();
		} catch (IOException e) {
			Log.e(TAG, "failed to load " + PROPERTIES);
		}
		// The url is read once here and reused for every request, so a changed eureka.properties
		// takes effect only on the next initialize.
		mServerUrl = prop.getProperty("serverUrl");
		mRequestQueue = Volley.newRequestQueue(appContext);
		mDataManager = new EurekaDataManager(appContext);
	}

	public static EurekaDataManager getDataManagerInstance() {
		return mDataManager;
	}

	public static void setLoggingEnabled(boolean enabled) {
		Log.ENABLED = enabled;
	}

	public static void getOffers(String type, int first, int max, String zip, String radius,
			EurekaCallback<?> callback) {
		// For example, type "local", first 0, max 20, zip "10001" and radius "5" give
		// <serverUrl>/offers?first=0&max=20&type=local&zip=10001&radius=5, with parameters in the
		// order they are appended.
		Uri.Builder uri = offersUri("offers", first, max).appendQueryParameter("type", type);
		get(withLocation(uri, zip, null, null, radius), callback);
	}

	public static void getOffers(String type, int first, int max, String lat, String lon,
			String radius, EurekaCallback<?> callback) {
		Uri.Builder uri = offersUri("offers", first, max).appendQueryParameter("type", type);
		get(withLocation(uri, null, lat, lon, radius), callback);
	}

	public static void searchOffers(String query, int max, EurekaCallback<?> callback) {
		// With six arguments this reaches the lat/lon overload with lat, lon and radius all null,
		// so withLocation adds nothing and the search carries only first=0, max and q.
		searchOffers(query, max, null, null, null, callback);
	}

	public static void searchOffers(String query, int max, String zip, String radius,
			EurekaCallback<?> callback) {
		Uri.Builder uri = offersUri("offers/search", 0, max).appendQueryParameter("q", query);
		get(withLocation(uri, zip, null, null, radius), callback);
	}

	public static void searchOffers(String query, int max, String lat, String lon, String radius,
			EurekaCallback<?> callback) {
		Uri.Builder uri = offersUri("offers/search", 0, max).appendQueryParameter("q", query);
		get(withLocation(uri, null, lat, lon, radius), callback);
	}

	/**
	 * Asks for the Valpak code of the offer at the address with the given index in the offer's
	 * own address list.
	 */
	public static void getValpakRedemptionCode(Offer offer, int addressIndex,
			GetValpakRedemptionCallback callback) {
		// The path becomes offers/<offer id>/redemption, and addressId comes from the chosen
		// address. addressIndex must lie within offer.getAddresses(), or the array access throws.
		Uri.Builder uri = Uri.parse(mServerUrl).buildUpon()
				.appendEncodedPath("offers/" + offer.getId() + "/redemption")
				.appendQueryParameter("addressId",
						offer.getAddresses()[addressIndex].getAddressId());
		get(uri, callback);
	}

	public static void sendUserData(UserData userData, SendUserDataCallback callback) {
		try {
			// The JSON from UserData.toJSON becomes the body of a POST to userdata.
			send(Request.Method.POST, Uri.parse(mServerUrl).buildUpon().appendEncodedPath("userdata"),
					userData.toJSON(), callback);
		} catch (JSONException e) {
			// If the body cannot be built, nothing is queued, and the callback gets false together
			// with the JSONException.
			callback.done(false, e);
		}
	}

	private static Uri.Builder offersUri(String path, int first, int max) {
		// appendEncodedPath adds the path as given, so "offers/search" keeps its slash. first and
		// max are always sent; searches fix first at 0.
		return Uri.parse(mServerUrl).buildUpon().appendEncodedPath(path)
				.appendQueryParameter("first", String.valueOf(first))
				.appendQueryParameter("max", String.valueOf(max));
	}

	private static Uri.Builder withLocation(Uri.Builder uri, String zip, String lat, String lon,
			String radius) {
		if (zip != null) uri.appendQueryParameter("zip", zip);
		// Latitude and longitude are sent only as a pair, so one of them without the other is
		// dropped. Each null argument leaves its parameter out.
		if (lat != null && lon != null) {
			uri.appendQueryParameter("lat", lat).appendQueryParameter("lon", lon);
		}
		if (radius != null) uri.appendQueryParameter("radius", radius);
		return uri;
	}

	private static void get(Uri.Builder uri, EurekaCallback<?> callback) {
		// GET requests carry no body.
		send(Request.Method.GET, uri, null, callback);
	}

	private static void send(int method, Uri.Builder uri, JSONObject body, EurekaCallback<?> callback) {
		String url = uri.build().toString();
		Log.d(TAG, url);
		// The callback serves as both the response listener and the error listener of
		// JsonObjectRequest, so success and failure reach the same object. The url is logged only
		// while Log.ENABLED is set.
		mRequestQueue.add(new JsonObjectRequest(method, url, body, callback, callback));
	}
}
