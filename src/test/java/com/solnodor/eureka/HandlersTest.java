/*
 * Exercises the response handlers and data classes under Robolectric, so Parcel, Context and the
 * JSON classes work as on a device. The first test covers event request options, event parsing,
 * parcelling and local-time handling. The second feeds canned JSON and Volley errors to the
 * compatibility, device-info and event-log callbacks. The third covers the data manager, offer
 * groups and the mock fixtures. Each callback is driven by calling its Volley onResponse or
 * onErrorResponse directly, and what its done method receives is captured, so no network is used.
 */
package com.solnodor.eureka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.android.volley.ParseError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandlersTest {
	/**
	 * A ParseError wrapping the JSON exception for an empty body. The same instance is passed in
	 * and expected back, and the two send callbacks below handle it differently.
	 */
	private static final VolleyError EMPTY_BODY = new ParseError(new JSONException("End of input at character 0 of "));

	@Test
	public void localEventsParseForTheRequestedType() throws Exception {
		EventRequestOptions opts = new EventRequestOptions(LocalEvent.EventType.MUSIC);
		opts.setLocation("66211");
		opts.setRadius("25");
		// The requested type and the two setters fill the parameter map under the keys category,
		// zip and radius, with the type lowercased (MUSIC gives music).
		assertEquals("music", opts.getParamMap().get("category"));
		assertEquals("66211", opts.getParamMap().get("zip"));
		assertEquals("25", opts.getParamMap().get("radius"));
		EventRequestOptions moved = new EventRequestOptions(opts);
		// A copy made by the copy constructor still matches the original, so the old request stays
		// valid. Moving the copy to a latitude/longitude pair invalidates the old request and
		// leaves the copy without a zip.
		assertFalse(EventRequestOptions.isOldRequestInvalid(opts, moved));
		moved.setLocation("38.9", "-94.6");
		assertTrue(EventRequestOptions.isOldRequestInvalid(opts, moved));
		assertFalse(moved.hasZip());

		// One event in the server's shape. Its description is the literal string "null", and the
		// quoted values "1000" and "2000" are swapped by string replacement in the time-zone check
		// further down.
		String event = "{\"cityEventId\":\"7\",\"eventName\":\"Jazz Night\",\"description\":\"null\","
				+ "\"venueName\":\"Hall\",\"venueId\":\"3\",\"address\":\"1 Main St\",\"venueLogoUrl\":\"\","
				+ "\"venueImage\":\"\",\"eventImage\":\"\",\"websiteUrl\":\"\",\"ticketUrl\":\"\",\"eventType\":\"x\","
				+ "\"cost\":\"$5\",\"latitude\":38.9,\"longitude\":-94.6,\"beginTs\":\"1000\",\"endTs\":\"2000\","
				+ "\"nextOccurrenceTs\":\"1000\",\"nextOccurrenceEndTs\":\"2000\",\"recurring\":false,"
				+ "\"email\":\"\",\"phone\":\"\",\"contentProvider\":{\"provider\":\"EVENTFUL\"}}";
		// The anonymous callback cannot assign a local, so it adds the parsed list to this final
		// list for the test to read back.
		final ArrayList<ArrayList<LocalEvent>> result = new ArrayList<>();
		new GetLocalEventsCallback(LocalEvent.EventType.MUSIC) {
			public void done(ArrayList<LocalEvent> events, Exception e) { result.add(events); }
		}.onResponse(new JSONObject("{\"cityEvents\":[" + event + "]}"));
		LocalEvent parsed = result.get(0).get(0);
		assertEquals("Jazz Night", parsed.getEventName());
		// The stored type is the callback's requested type, MUSIC, not the JSON's eventType "x".
		assertEquals("MUSIC", parsed.getEventType());
		// The description string "null" is read as an empty description.
		assertEquals("", parsed.getDescription());
		assertEquals("$5", parsed.getCost());

		// an event without an image url survives parcelling
		Parcel parcel = Parcel.obtain();
		// A default LocalEvent has no image URL. The parcel is rewound to position 0 before
		// reading, because createFromParcel reads from the current position, which is at the end
		// after writing.
		new LocalEvent().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertFalse(LocalEvent.CREATOR.createFromParcel(parcel).hasEventImageUrl());

		// a winter occurrence from midnight to midnight, in a zone that has daylight time
		TimeZone zone = TimeZone.getDefault();
		// The default zone is shared by the whole process, so it is saved beforehand and restored
		// in finally to keep other tests unaffected.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// Each "1000" (beginTs and nextOccurrenceTs) becomes 1768435200000, and each "2000"
			// becomes 1768521600000. The difference is 86,400,000 ms, which is exactly 24 hours.
			LocalEvent winter = new LocalEvent(new JSONObject(event
					.replace("\"1000\"", "\"1768435200000\"").replace("\"2000\"", "\"1768521600000\"")));
			Calendar start = Calendar.getInstance();
			start.setTime(winter.getNextOccurrenceDate());
			// Read in the default zone, the next occurrence starts on day 15 at hour 0. A span
			// from one midnight to the next is then reported as all-day.
			assertEquals(15, start.get(Calendar.DAY_OF_MONTH));
			assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
			assertTrue(winter.isAllDay());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void compatDeviceInfoAndEventLogAnswers() throws Exception {
		final Object[] got = new Object[4];
		new CheckCompatCallback() {
			// The handler passes a String array indexed by CheckCompatCallback's constants.
			// VERSION_COMPAT holds versionSupported ("true") and PP_COMPAT holds the
			// privacy-policy time ("22").
			public void done(String[] r, Exception e) { got[0] = r; }
		}.onResponse(new JSONObject("{\"compatibility\":{\"versionSupported\":\"true\","
				+ "\"termsConditionUpdatedTime\":\"11\",\"privacyPolicyUpdatedTime\":\"22\"}}"));
		String[] compat = (String[]) got[0];
		assertEquals("true", compat[CheckCompatCallback.VERSION_COMPAT]);
		assertEquals("22", compat[CheckCompatCallback.PP_COMPAT]);

		new SendDeviceInfoCallback() {
			public void done(Boolean ok, Exception e) { got[1] = ok; got[2] = e; }
		}.onErrorResponse(EMPTY_BODY);
		assertEquals(true, got[1]);
		assertEquals(EMPTY_BODY, got[2]);
		new SendEventLogCallback() {
			public void done(Boolean ok, Exception e) { got[1] = ok; got[2] = e; }
		}.onErrorResponse(EMPTY_BODY);
		assertEquals(true, got[1]);
		assertNull(got[2]);
		new SendEventLogCallback() {
			public void done(Boolean ok, Exception e) { got[1] = ok; }
		}.onErrorResponse(new VolleyError("timeout"));
		assertEquals(false, got[1]);
		// Under Robolectric the device summary begins with "OS: ANDROID".
		assertTrue(DeviceInfo.getDeviceInfoSummary(RuntimeEnvironment.getApplication()).startsWith("OS: ANDROID"));
	}

	@Test
	public void dataManagerGroupsAndFixtures() throws Exception {
		EurekaDataManager data = new EurekaDataManager(RuntimeEnvironment.getApplication());
		// An absent key yields the given default, here null; a stored JSONObject comes back with
		// its fields intact.
		assertNull(data.getJSONObject("missing", null));
		data.put("json", new JSONObject("{\"a\":1}"));
		assertEquals(1, data.getJSONObject("json", null).getInt("a"));

		// The mock offer list holds six offers. After a parcel round trip the group keeps its id,
		// the offers' order (the third has id 300) and lookup by offer id.
		OfferGroup group = new OfferGroup("g1", MockServer.getMockOfferList());
		Parcel parcel = Parcel.obtain();
		group.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		OfferGroup copy = OfferGroup.CREATOR.createFromParcel(parcel);
		assertEquals("g1", copy.getOfferGroupId());
		assertEquals(6, copy.size());
		assertEquals("300", copy.getOfferAt(2).getOfferId());
		assertTrue(copy.contains("600"));

		// These checks pin the fixtures other tests rely on: the provider of the single offer, the
		// second featured offer's provider, and four FAMILY events.
		assertEquals(Offer.Provider.RETAIL_ME_NOT, MockServer.getRMNOffer().getProvider());
		assertEquals(Offer.Provider.GAMELOFT, MockServer.getMockFeaturedOffers().get(1).getProvider());
		assertEquals(4, MockServer.getMockEventsList(LocalEvent.EventType.FAMILY).size());
	}
}
