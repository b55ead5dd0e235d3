package com.solnodor.eureka.offers;

import com.solnodor.eureka.StubServers;

/**
 * The app's process on a Sprint phone: the host has its phone (and the stub servers listen) before
 * the real start-up runs, as a phone has its SIM before the app's process starts.
 */
public class SprintPhoneApplication extends EurekaOffersApplication {
	/**
	 * The same number the other tests pass to sprintPhone.
	 */
	public static final String NUMBER = "9135550100";

	@Override
	public void onCreate() {
		// onCreate cannot throw checked exceptions, so a failed server start surfaces as
		// IllegalStateException.
		try {
			StubServers.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		StubServers.sprintPhone(NUMBER);
		super.onCreate();
	}
}
