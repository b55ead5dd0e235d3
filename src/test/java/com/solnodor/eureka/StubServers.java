package com.solnodor.eureka;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Starts the stub servers of stubs/servers once per test run, unless they already listen. */
public final class StubServers {
	/**
	 * The ports are fixed, so a server left listening by an earlier run is reused rather than
	 * started again.
	 */
	public static final int OFFERS_PORT = 8765;
	public static final int PRIVACY_PORT = 8766;

	/**
	 * Synchronized so tests starting together launch each script only once.
	 */
	public static synchronized void start() throws Exception {
		start("offers_server.py", OFFERS_PORT);
		start("privacy_server.py", PRIVACY_PORT);
	}

	private static void start(String script, int port) throws Exception {
		// Anything already accepting connections on the port counts as the server.
		if (listening(port)) return;
		// Output is appended to a file under target/, which must already exist or start() fails.
		final Process process = new ProcessBuilder("python3", "stubs/servers/" + script, String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(new File("target/" + script + ".log")).start();
		// The servers are killed when the JVM exits, not after each test.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// This waits at most 100 × 100 ms = 10 s. If the port still refuses, it returns without an
		// error.
		for (int i = 0; i < 100 && !listening(port); i++) Thread.sleep(100);
	}

	/**
	 * Any failure to connect counts as not listening.
	 */
	private static boolean listening(int port) {
		try (Socket s = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Makes the host a phone on the Sprint network with the given number, and returns its shadow. */
	public static ShadowTelephonyManager sprintPhone(String number) {
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE));
		// The same operator code and name are set for both the network and the SIM.
		phone.setNetworkOperator("310120");
		phone.setNetworkOperatorName("Sprint");
		phone.setSimOperator("310120");
		phone.setSimOperatorName("Sprint");
		phone.setLine1Number(number);
		return phone;
	}

	/** Installs a mail app, com.example.mail.Compose labelled "Mail", that handles the intent. */
	public static void addMailApp(Intent intent) {
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = "com.example.mail";
		mail.activityInfo.applicationInfo.nonLocalizedLabel = "Mail";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, mail);
	}

	/** Runs the main looper until the condition holds, for up to 15 seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// The main looper is idled so posted callbacks run. There are 300 rounds of 50 ms sleep,
		// 15 s in all.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The condition is checked once more, so a success on the last round still passes.
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}

	/** A GET on a stub server, for checking what reached it. */
	public static String get(int port, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// With "\A" as the delimiter, the whole body is one token. An empty body gives "".
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}
}
