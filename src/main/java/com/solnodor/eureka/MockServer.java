/*
 * Builds hard-coded offer and event data without any network call. getRMNOffer parses one embedded
 * JSON offer. getOfferJsonString assembles a six-offer JSON document from parallel arrays and
 * clock-relative timestamps, and getMockOfferList parses that document back through the same
 * Offer(JSONObject) constructor that SearchOffersCallback applies to an offers array.
 * getMockFeaturedOffers and getMockEventsList fill objects directly through setters. Most times
 * are computed from the clock at each call, so results differ between calls, and no state is
 * shared between the methods.
 */
package com.solnodor.eureka;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains some "mock" server methods just to be used for testing cases.
 */
public class MockServer {

	/**
	 * Returns one Offer parsed from an embedded JSON literal, or null if building the JSONObject
	 * or the Offer throws JSONException, so callers must handle null.
	 */
	public static Offer getRMNOffer() {
		Offer o = null;
		// The literal holds a single offer object with fixed begin and end timestamps, a nested
		// contentProvider object and a one-element offerAddresses array; because the timestamps
		// are absolute, this offer's dates do not move with the clock.
		String fakeOffer = "{\"id\": 1,\"offerId\": \"1537104\",\"offerGroupId\": \"1204455\",\"addressId\": \"null\",\"promoCode\": null,\"publishedUrl\" : \"http://instore.thread.co/Sprint/ulta.com/offer/7MZBR7ECEZFFXL562XTN2TURIE\",\"description\": \"Take $3.50 Off Any Purchase $10 or More In-Store & Online. Offer Ends 10/5/13. \",\"rules\": \"*Excludes salon and Benefit Brow Bar services, fragrance, prestige brands of cosmetics & skincare, some prestige brands of haircare & nail, CHI G2, Beauty Steals and clearance.\",\"termsAndConditions\": \"*Excludes salon and Benefit Brow Bar services, fragrance, prestige brands of cosmetics & skincare, some prestige brands of haircare & nail, CHI G2, Beauty Steals and clearance. For a complete list of these excluded brands, go to ulta.com/coupons or look for signs in our stores. Cannot be redeemed for cash or gift cards. This offer cannot be combined with any other ULTA coupon offer. Not valid on prior purchases. Limit one per customer. Void if copied or transferred and where prohibited by law.\",\"title\": \"$3.50 Off $10+ In-Store & Online\",\"vendor\": \"Ulta\",\"mediaUrl\": \"http://assets.instore.thread.co/mobile47957.jpg\",\"vendorLogoUrl\": \"http://assets.instore.thread.co/logos/ulta_com.jpg\",\"beginTs\": 1380632205000,\"endTs\": 1381795200000,\"latitude\": null,\"longitude\": null,\"zip\": \"null\",\"barCode\": null,\"barCodeType\": null,\"contentProvider\": {\"id\": 1,\"name\": \"RMN\",\"provider\": \"RMN\"},\"offerAddresses\": [{\"id\": null,\"addressId\": \"null\",\"streetName\": \"null.\",\"city\": \"null\",\"state\": \"null\",\"zip\": \"null\",\"latitude\": null,\"longitude\": null,\"phoneNumber\": \"\"}]}";
		JSONObject json;
		try {
			json = new JSONObject(fakeOffer);
			o = new Offer(json);
		} catch (JSONException jse) {
			// The exception is only printed, so o stays null and null is returned.
			jse.printStackTrace();
		}
		return o;
	}
	
	/**
	 * Return a mock offers response
	 */
	public static String getOfferJsonString() {
		// ids, promos, vendors, titles, descs, images and logos are parallel arrays: entry i of
		// each describes offer i, so each must keep at least six entries to match the loop bound
		// below.
		String[] ids = new String[] { "100", "200", "300", "400", "500", "600" };
		String[] promos = new String[] { "a", "b", "c", "d", "e", "f" };
		
		// One category array is created once and put into every offer, so all six offers carry the
		// same one-element categories list.
		JSONArray cats = new JSONArray();
		JSONObject dummyCategory = new JSONObject();
		try {
			dummyCategory.put("name", "FAKE CATEGORY");
			// If putting the name fails, the array is left empty instead of holding a nameless
			// category.
			cats.put(dummyCategory);
		} catch (JSONException jsone) {
			jsone.printStackTrace();
		};
		
		String[] vendors = new String[] { "Jack Stack Barbecue", "McDonald's", "Home Depot", "Barnes and Noble", "Caribou Coffee", "Sprint"};
		String[] titles = new String[] { "Buy One Rib Slab Get One 50% Off", "$2 For Any Size McCafe Specialty Drink", "10% Off Any Purchase of 3 Gallons of Paint", "25% Off All Books Storewide", "Buy One Dark Roast Get One Free", "Buy one Galaxy S4, Get One Free!"};
		String[] descs = new String[] { "Come in to Jack Stack and try our famous rib slab and get another 50% off. This offer is valid at all participating Jack Stack locations", "Try the new Caramel Mocha or Caramel Frappe, or any other specialty McCafe drink and get $2 off.", "Buy 3 separate gallons of paint at any Home Depot and get 10% off.", "25% Off All Books Storewide", "Buy One Dark Roast Get One Free", "It's simple math: When you buy one Samsung Galaxy S4, get another one free. 1 + 1 = awesome." };
		
		String[] images = new String[] { 
				"http://assets.bizjournals.com/kansascity/print-edition/JackStackBarbecue*280.jpg",
				"http://www.trendite.net/wp-content/mccafes.jpg", 
				"http://ext.homedepot.com/community/blog/wp-content/wpuploads/home_depot_blog_paint_sheen_selector.jpg",
				"http://www.lacrosselibrary.org/userfiles/image/Reference/Books.jpg",
				"http://www.underconsideration.com/brandnew/archives/caribou_coffee_cups.jpg",
				"http://www.static.cdn.loopygadgets.com/wp-content/uploads/2013/04/Samsung-Galaxy-S41.jpg"
		};
		
		String[] logos = new String[] {
				"http://upload.wikimedia.org/wikipedia/en/a/a0/JackStackLogo.jpg",
				"http://www.aboutmcdonalds.com/content/dam/AboutMcDonalds/Logo/Masterbrand%20_Golden_%20Arches_logo/images/ml_rm_c_l_b.gif",
				"http://makerfaireindy.org/images/Home%20Depot.375x375.png",
				"http://docs.bankinfosecurity.com/files/images_articles/5230_logo_barnesnoble_175x175.jpg",
				"http://investorplace.com/wp-content/uploads/2010/08/CaribouCoffeeLogo.jpg",
				"http://cdn.androidpolice.com/wp-content/uploads/2012/09/nexusae0_sprint-logo-1.jpg"
		};
		
		long now = System.currentTimeMillis();
		// One day in milliseconds, 86,400,000, which fits in int before it is widened to long.
		long day = 1000 * 60 * 60 * 24;
		// Offer i starts at now + i days and ends at now + (i + 1) days, so each has a one-day
		// window, staggered; for i = 2, beginTs is now + 2 days and endTs is now + 3 days, and at
		// call time only offer 0 has begun.
		long[] expDat = new long[] { now + day, now + (2 * day), now + (3 * day), now + (4 * day), now + (5 * day), now + (6 * day) };
		long[] startDat = new long[] { now, now + day, now + (2 * day), now + (3 * day), now + (4 * day), now + (5 * day) };
		
		// Stays empty if any put below throws, because the catch ignores the exception and control
		// falls through to the final return.
		String toReturn = "";
		try {
			JSONArray ja = new JSONArray();
			
			for (int i = 0 ; i < 6; i++) {
				JSONObject o = new JSONObject();
				o.put("offerId", ids[i]);
				o.put("promoCode", promos[i]);
				o.put("categories", cats);
				o.put("vendor", vendors[i]);
				o.put("vendorLogoUrl", logos[i]);
				o.put("title", titles[i]);
				o.put("description", descs[i]);
				o.put("mediaUrl", images[i]);
				o.put("endTs", expDat[i]);
				o.put("beginTs", startDat[i]);
				
				// Every offer gets the same barcode type and barcode value.
				o.put("barCodeType", "CODE_128");
				o.put("barCode", "123456789012");
				ja.put(o);
			}
			
			// Wraps the array under the "offers" key, which getMockOfferList reads back.
			JSONObject parent = new JSONObject();
			parent.put("offers", ja);
			toReturn = parent.toString();
			return toReturn;
		} catch (Exception jse) {
		}

		return toReturn;
	}
	
	/**
	 * Return an ArrayList of parsed mock offer objects
	 * @throws JSONException
	 */
	public static ArrayList<Offer> getMockOfferList() throws JSONException {
		// Parses the string from getOfferJsonString and builds one Offer per array element, in
		// array order; a JSONException from parsing or from the Offer constructor reaches the
		// caller instead of being printed.
		ArrayList<Offer> toReturn = new ArrayList<Offer>();
		String offersJson = getOfferJsonString();

		JSONObject offersJsonParent = new JSONObject(offersJson);
		JSONArray ja = offersJsonParent.getJSONArray("offers");
		if (ja != null) {
			for (int i = 0; i < ja.length(); i++) {
				JSONObject o = ja.getJSONObject(i);
				toReturn.add(new Offer(o));
			}
		}

		return toReturn;
	}

	/**
	 * Return a list of mock featured offers
	 */
	public static ArrayList<Offer> getMockFeaturedOffers() {
		// The two offers are built with setters instead of from JSON, so only the fields set here
		// are populated on each.
		ArrayList<Offer> toReturn = new ArrayList<Offer>();

		Offer o1 = new Offer();
		o1.setId(0);
		o1.setOfferId("oid0");
		o1.setVendor("Sprint");
		o1.setTitle("The Galaxy Tab 3 is only $49.99");
		o1.setDescription("Get the latest feature-packed tablet from Samsung at an incredible price with data plans starting at $5/mo.");
		o1.setPublishedUrl("http://shop.sprint.com/mysprint/shop/phone_details.jsp?ensembleId=SPH217STAB&flow=AAL&isDeeplinked=true&INTCID=AB:HERO:101113:Tab3:960x320");
		o1.setMediaUrl("http://media.example/img/gt3_ad_mock.png");
		o1.setVendorLogo("http://logos.example/wp-content/uploads/2013/03/sprint-logo.jpg");
		// Empty address arrays are set instead of leaving the field unset.
		o1.setAddresses(new Offer.OfferAddress[] {});
		o1.setProvider(Offer.Provider.SPRINT);
		o1.setPromoCode("SPRINTGALAXYTAB50");
		o1.setRedemptionType(4);
		// Expires seven days after the call: 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, which stays
		// within int range before it is added to the long clock value.
		o1.setExpirationDateMillis(System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 7));
		toReturn.add(o1);

		// The second offer sets no vendor, vendor logo or promo code.
		Offer o2 = new Offer();
		o2.setId(1);
		o2.setOfferId("oid1");
		o2.setTitle("Download UNO HD+ for free");
		o2.setDescription("Exclusively for EUREKA Offers users: Download UNO HD+ (regularly $4.99) for free!");
		o2.setPublishedUrl("http://google.com");
		o2.setMediaUrl("https://lh4.ggpht.com/WgdNqb10kfMQzi_kAPAZFWor0nRFFjRs6FH5_Yd0BnA5r_Z3OizAUBESH70rO8m-cQ=h900");
		o2.setAddresses(new Offer.OfferAddress[] {});
		o2.setProvider(Offer.Provider.GAMELOFT);
		o2.setRedemptionType(3);
		o2.setExpirationDateMillis(System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 7));
		toReturn.add(o2);
		
		return toReturn;
	}
	
	public static ArrayList<LocalEvent> getMockEventsList(LocalEvent.EventType eventType) {
		ArrayList<LocalEvent> mockEvents = new ArrayList<LocalEvent>(3);
		// Both calendars start at the current date and time, and only hour and minute are
		// overwritten, so every event runs from 19:00 to 22:00 today, with seconds and
		// milliseconds left from the moment each instance was created.
		Calendar calendar = Calendar.getInstance();
		Calendar calendarEnd = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 19);
		calendar.set(Calendar.MINUTE, 0);
		calendarEnd.set(Calendar.HOUR_OF_DAY, 22);
		calendarEnd.set(Calendar.MINUTE, 0);
		
		LocalEvent event1 = new LocalEvent();
		event1.setAddress("1407 Grand Boulevard, Kansas City, MO 64106");
		event1.setCost("$50 and under");
		event1.setDescription("Taylor's RED Tour is set to be one of the most-anticipated musical events of 2013, as Taylor's live shows are renowned worldwide for bringing her music to life with what Variety has dubbed \"supreme spectacle\" and Billboard ahs hailed as an \"overwhelming experience...that blended teh pacing, the music and the artist's personality in a way taht transfixed.\" During the course of every show, Taylor plays a variety of instruments and performs her biggest hits and fan favorites from her four Big Machine Records albums.");
		event1.setEventId("1");
		event1.setEventName("Taylor Swift");
		// Every event takes the requested type's enum name, so the returned events differ by type
		// only in this field.
		event1.setEventType(eventType.name());
		// All four events use 0.0 for both latitude and longitude.
		event1.setLat(0.0);
		event1.setLon(0.0);
		// Next occurrence and start time share the same 19:00 value for all four events.
		event1.setNextOccurrence(calendar.getTimeInMillis());
		event1.setStartTime(calendar.getTimeInMillis());
		event1.setEndTime(calendarEnd.getTimeInMillis());
		event1.setPhone("(816) 949-7100");
		event1.setTicketUrl("http://www.sprintcenter.com/");
		event1.setVenueId("1");
		event1.setVenueImageUrl("http://localruckus.com/Images/taylor-swift-190x140-13700048f-cb60-441b-bb6c-195c5528f587.jpg");
		event1.setVenueName("Sprint Center");
		event1.setWebsiteUrl("http://www.sprintcenter.com/");
		
		LocalEvent event2 = new LocalEvent();
		event2.setAddress("7101 Longview Road, Kansas City, MO 64134");
		event2.setCost("$10 and under");
		event2.setDescription("The park is all yours at this special party for 13-18 year olds featuring a DJ spinning your favorite tunes, games and prizes. Parents are encouraged to attend at no charge. Season passes are not allowed for this special event.");
		event2.setEventId("2");
		event2.setEventName("Freaky Friday: Teen Party");
		event2.setEventType(eventType.name());
		event2.setLat(0.0);
		event2.setLon(0.0);
		event2.setNextOccurrence(calendar.getTimeInMillis());
		event2.setStartTime(calendar.getTimeInMillis());
		event2.setEndTime(calendarEnd.getTimeInMillis());
		event2.setPhone("(816) 513-7500");
		event2.setTicketUrl("http://kcparks.org/event/freaky-friday-teen-party/");
		event2.setVenueId("2");
		event2.setVenueImageUrl("http://localruckus.com/Images/the-bay-kc-showcase-teen-group-on-the-river826f0e01-3228-40ab-bd9b-a4d2453a9263.jpg");
		event2.setVenueName("The Bay Water Park");
		event2.setWebsiteUrl("http://thebaykc.com/");
		
		// This event and the next set no cost or ticket URL.
		LocalEvent event3 = new LocalEvent();
		event3.setAddress("3923 Main Street, Kansas City, MO 64111");
		event3.setDescription("KC's best 1st Friday Weekend Vintage Warehouse FULL of repurposed & renewed Antique, Vintage & Retro finds for Home & Garden! A whole new sale each month - Only open the 1st FRI-SUN of Every Month! GO GREEN! Follow us on twitter - UrbanMiningKC");
		event3.setEventId("3");
		event3.setEventName("Vintage Market");
		event3.setEventType(eventType.name());
		event3.setLat(0.0);
		event3.setLon(0.0);
		event3.setNextOccurrence(calendar.getTimeInMillis());
		event3.setStartTime(calendar.getTimeInMillis());
		event3.setEndTime(calendarEnd.getTimeInMillis());
		event3.setPhone("(913) 481-7468");
		event3.setVenueId("3");
		event3.setVenueImageUrl("http://localruckus.com/Images/vintage12809e44-ee39-439c-9159-611c1b1ce23e.jpg");
		event3.setVenueName("Urban Mining in the Historic Meyer Building");
		event3.setWebsiteUrl("http://www.urbanmininghomewares.com/");
		
		LocalEvent event4 = new LocalEvent();
		event4.setAddress("831 S 55th St, Kansas City, KS 66106");
		event4.setDescription("Come join the adventure! Little ones have fun listening to stories and joining in songs & playtime, and later will get to make a craft to take home.");
		event4.setEventId("4");
		event4.setEventName("Friday Playgroup");
		event4.setEventType(eventType.name());
		event4.setLat(0.0);
		event4.setLon(0.0);
		event4.setNextOccurrence(calendar.getTimeInMillis());
		event4.setStartTime(calendar.getTimeInMillis());
		event4.setEndTime(calendarEnd.getTimeInMillis());
		event4.setPhone("(913) 596-1404");
		event4.setVenueId("4");
		event4.setVenueImageUrl("http://localruckus.com/Images/kids-playtimee651cf23-81e5-4f27-bdfd-d9a3a3b3eed3.jpg");
		event4.setVenueName("Kansas City KS Public Library (Turner)");
		event4.setWebsiteUrl("http://www.kckpl.lib.ks.us/locations.aspx?id=4");
		
		// Events are added in order one to four, which is the order callers see.
		mockEvents.add(event1);
		mockEvents.add(event2);
		mockEvents.add(event3);
		mockEvents.add(event4);
		
		return mockEvents;
	}
}
