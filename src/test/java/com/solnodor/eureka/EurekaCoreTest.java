/*
 * Drives EurekaCore's offer, search, redemption-code and user-data calls against stub servers, and
 * feeds hand-built JSON into onResponse to test grouping and capping without the network.
 * Callbacks copy results into an Answer whose done flag the await helper polls, so the network
 * tests start every request and then wait once.
 */
package com.solnodor.eureka;

import static com.solnodor.eureka.StubServers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EurekaCoreTest {

	/** What a callback was given. */
	static class Answer<T> {
		T value;
		Exception error;
		boolean done;
	}

	static class Offers extends GetOffersCallback {
		final Answer<ArrayList<?>> answer = new Answer<>();
		Offers(boolean grouped) { super(grouped); }
		public void done(ArrayList<?> thing, Exception e) { answer.value = thing; answer.error = e; answer.done = true; }
	}

	static class Search extends SearchOffersCallback {
		final Answer<ArrayList<Offer>> answer = new Answer<>();
		Search() { }
		Search(int max) { super(max); }
		public void done(ArrayList<Offer> thing, Exception e) { answer.value = thing; answer.error = e; answer.done = true; }
	}

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		EurekaCore.initialize(RuntimeEnvironment.getApplication());
	}

	/**
	 * Casts every element to Offer, so it fits only ungrouped results; an OfferGroup element
	 * throws ClassCastException.
	 */
	private static List<Integer> ids(List<?> offers) {
		List<Integer> ids = new ArrayList<>();
		for (Object o : offers) ids.add(((Offer) o).getId());
		return ids;
	}

	@Test
	public void getOffersPagesGroupsAndLocates() throws Exception {
		Offers page = new Offers(false);
		// With arguments 2 and 3, the expected page is ids 3, 4 and 5, the three offers after the
		// first two.
		EurekaCore.getOffers("featured", 2, 3, null, null, page);
		Offers grouped = new Offers(true);
		EurekaCore.getOffers("deals", 0, 50, null, null, grouped);
		Offers byZip = new Offers(false);
		EurekaCore.getOffers("local", 0, 50, "66211", "20", byZip);
		Offers near = new Offers(false);
		// The overload with three location strings narrows the same local list to ids 26 and 27,
		// against 26 to 32 for byZip.
		EurekaCore.getOffers("local", 0, 50, "38.93", "-94.65", "1", near);
		await(() -> page.answer.done && grouped.answer.done && byZip.answer.done && near.answer.done);

		assertEquals(List.of(3, 4, 5), ids(page.answer.value));
		List<Integer> sizes = new ArrayList<>();
		for (Object g : grouped.answer.value) sizes.add(((OfferGroup) g).size());
		assertEquals(List.of(3, 2, 3, 1), sizes);
		assertEquals(List.of(26, 27, 28, 29, 30, 31, 32), ids(byZip.answer.value));
		assertEquals(List.of(26, 27), ids(near.answer.value));
	}

	@Test
	public void searchRedemptionCodeAndUserData() throws Exception {
		Search search = new Search();
		EurekaCore.searchOffers("pizza", 100, search);
		Search farAway = new Search();
		EurekaCore.searchOffers("pizza", 100, "80202", "50", farAway);
		Offer valpak = new Offer(new JSONObject("{\"id\":26,\"contentProvider\":{\"provider\":\"VALPAK\"},"
				+ "\"offerAddresses\":[{\"addressId\":\"A7001\"},{\"addressId\":\"A7002\"}]}"));
		final Answer<String> code = new Answer<>();
		EurekaCore.getValpakRedemptionCode(valpak, 1, new GetValpakRedemptionCallback() {
			// The error argument is dropped, so a failed request leaves value null and the code
			// assertion fails.
			public void done(String c, Exception e) { code.value = c; code.done = true; }
		});
		UserData user = new UserData();
		user.setInterests(new ArrayList<>(List.of("Food", "Auto")));
		final Answer<Boolean> sent = new Answer<>();
		EurekaCore.sendUserData(user, new SendUserDataCallback() {
			public void done(Boolean ok, Exception e) { sent.value = ok; sent.done = true; }
		});
		await(() -> search.answer.done && farAway.answer.done && code.done && sent.done);

		assertEquals(List.of(26, 27), ids(search.answer.value));
		assertEquals(0, farAway.answer.value.size());
		assertEquals("VP4349910184", code.value);
		// The server answers user data with an empty body, which the callback takes as success.
		assertTrue(sent.value);
		// The stub recorded the sent interests in the order they were added.
		assertEquals("[\"Food\",\"Auto\"]", new JSONObject(StubServers.get(StubServers.OFFERS_PORT,
				"/userdata")).getJSONArray("interests").toString());
	}

	/**
	 * Builds an offers response from group:provider pairs, numbering ids from 1;
	 * offers("a:SPRINT", "b:EBAY") gives ids 1 and 2 in groups a and b. An argument without a
	 * colon throws ArrayIndexOutOfBoundsException.
	 */
	private static JSONObject offers(String... groupAndProvider) throws Exception {
		StringBuilder sb = new StringBuilder("{\"offers\":[");
		for (int i = 0; i < groupAndProvider.length; i++) {
			String[] gp = groupAndProvider[i].split(":");
			sb.append(i > 0 ? "," : "").append("{\"id\":").append(i + 1).append(",\"offerGroupId\":\"")
					.append(gp[0]).append("\",\"contentProvider\":{\"provider\":\"").append(gp[1]).append("\"}}");
		}
		return new JSONObject(sb.append("]}").toString());
	}

	@Test
	public void groupingJoinsOnlyAdjacentOffersAndMovesLeadingRetailMeNotGroups() throws Exception {
		Offers plain = new Offers(true);
		// onResponse runs synchronously here; only adjacent offers merge, so a, a, b, a gives
		// group a of 2, b of 1 and a of 1.
		plain.onResponse(offers("a:SPRINT", "a:SPRINT", "b:EBAY", "a:SPRINT"));
		List<String> groups = new ArrayList<>();
		for (Object g : plain.answer.value) groups.add(((OfferGroup) g).getOfferGroupId() + ((OfferGroup) g).size());
		assertEquals(List.of("a2", "b1", "a1"), groups);

		// Repeated 20 times because the test allows the order to vary between runs; every run must
		// put the SPRINT group s first and must not leave r1 last.
		for (int run = 0; run < 20; run++) {
			Offers shuffled = new Offers(true);
			shuffled.onResponse(offers("r1:RMN", "r2:RMN", "s:SPRINT", "t:EBAY", "z:SPOTZOT"));
			ArrayList<?> result = shuffled.answer.value;
			assertEquals(5, result.size());
			assertEquals("s", ((OfferGroup) result.get(0)).getOfferGroupId());
			assertNotEquals("r1", ((OfferGroup) result.get(4)).getOfferGroupId());
		}
		Offers kept = new Offers(true);
		// With only one following group, the leading RMN group r1 is expected to stay first.
		kept.onResponse(offers("r1:RMN", "s:SPRINT"));
		assertEquals("r1", ((OfferGroup) kept.answer.value.get(0)).getOfferGroupId());
	}

	@Test
	public void searchIsCappedAndAMissingListIsAnError() throws Exception {
		Search capped = new Search(2);
		// Search(2) keeps two of the three offers.
		capped.onResponse(offers("a:RMN", "b:RMN", "c:RMN"));
		assertEquals(2, capped.answer.value.size());
		Search broken = new Search();
		// A response without an offers array yields a null value and an error rather than an empty
		// list.
		broken.onResponse(new JSONObject("{}"));
		assertNull(broken.answer.value);
		assertTrue(broken.answer.error != null);
	}
}
