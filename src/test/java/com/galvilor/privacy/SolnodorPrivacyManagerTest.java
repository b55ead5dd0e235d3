/*
 * Runs the privacy manager against stub servers under Robolectric: each request fills a recording
 * callback asynchronously, and the shared await helper polls until the expected field is set. Each
 * test gets freshly started stubs and a telephony shadow with a new line number.
 */
package com.galvilor.privacy;

import static com.solnodor.eureka.StubServers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solnodor.eureka.StubServers;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SolnodorPrivacyManagerTest {
	private static final String APP = "test-app";
	private Context context;
	private ShadowTelephonyManager telephony;

	/**
	 * The three response methods share status, so one Recorder serves one request; error fills
	 * only error and leaves status null.
	 */
	static class Recorder implements IprivacyCallback {
		boolean notSupported, ineligible;
		Integer status;
		Boolean value;
		String tos, error;

		public void onNotSupported() { notSupported = true; }
		public void onIneligible() { ineligible = true; }
		public void setPermissionResponse(int s, boolean v) { status = s; value = v; }
		public void getPermissionResponse(int s, boolean v) { status = s; value = v; }
		public void getTosResponse(int s, String t) { status = s; tos = t; }
		public void error(String task, String e) { error = e; }
	}

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		context = RuntimeEnvironment.getApplication();
		// Appending nanoTime modulo 100000 varies the line number from one setup to the next.
		telephony = StubServers.sprintPhone("91355" + System.nanoTime() % 100000);
	}

	private Recorder getPermission() throws InterruptedException {
		final Recorder r = new Recorder();
		SolnodorPrivacyManager.getPermission(context, APP, PermissionType.MobileActivity, r);
		// Also returns on ineligible, which leaves status null, so a caller asserting on status
		// then fails rather than hangs.
		await(() -> r.status != null || r.ineligible);
		return r;
	}

	@Test
	public void permissionIsSetKeptAndReadBackWithTheTermsUrl() throws Exception {
		Recorder first = getPermission();
		assertEquals(Integer.valueOf(IprivacyCallback.STATUS_SUCCESS), first.status);
		assertFalse(first.value);

		final Recorder set = new Recorder();
		SolnodorPrivacyManager.setPermission(context, APP, true, PermissionType.MobileActivity, set);
		await(() -> set.status != null);
		assertEquals(Integer.valueOf(IprivacyCallback.STATUS_SUCCESS), set.status);
		assertTrue(getPermission().value);

		final Recorder tos = new Recorder();
		SolnodorPrivacyManager.getTOSUrl(context, APP, PermissionType.MobileActivity, tos);
		await(() -> tos.status != null);
		assertEquals(Integer.valueOf(IprivacyCallback.STATUS_SUCCESS), tos.status);
		assertTrue(tos.tos, tos.tos.contains(APP));

		assertEquals("Sprint", SolnodorPrivacyManager.getCarrierDesc(context));
		assertEquals("www.sprint.com/privacy", SolnodorPrivacyManager.getCarrierPrivacyUrl(context));
		SolnodorPrivacyManager.setLogLevel(SolnodorPrivacyManager.LOG_DEBUG);
		// The assertion below expects a level of 7 to be ignored, leaving LOG_DEBUG in place.
		SolnodorPrivacyManager.setLogLevel(7);
		assertEquals(SolnodorPrivacyManager.LOG_DEBUG, SolnodorPrivacyManager.getLogLevel());
	}

	@Test
	public void termsRequestReportsAServerThatCannotBeReached() throws Exception {
		await(SolnodorPrivacyManager::isInitialized);
		// The URL is a private static field, so it is swapped by reflection, and only once
		// isInitialized holds, so the saved value is the set-up one.
		Field url = SolnodorPrivacyManager.class.getDeclaredField("_serverUrl");
		url.setAccessible(true);
		Object serverUrl = url.get(null);
		url.set(null, "http://localhost:1/");
		try {
			final Recorder tos = new Recorder();
			SolnodorPrivacyManager.getTOSUrl(context, APP, PermissionType.MobileActivity, tos);
			// Nothing answers on localhost port 1, so the request ends in error; finally restores
			// the URL even when await fails, so later requests reach the stub again.
			await(() -> tos.error != null);
		} finally {
			url.set(null, serverUrl);
		}
	}

	@Test
	public void missingPhoneNumberFailsAtOnce() {
		telephony.setLine1Number(null);
		Recorder r = new Recorder();
		SolnodorPrivacyManager.getPermission(context, APP, PermissionType.MobileActivity, r);
		// No await is needed: with no line number, the failure and its error message arrive before
		// getPermission returns.
		assertEquals(Integer.valueOf(IprivacyCallback.STATUS_FAILED), r.status);
		assertNotNull(r.error);
	}
}
