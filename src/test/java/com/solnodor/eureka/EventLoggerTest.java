/*
 * Checks EventLogger's duplicate suppression, its save and reload through EurekaCore's data
 * manager, and its JSON export. setUp empties both the log and the record of logged events so each
 * test starts from zero, and writes are awaited because they land asynchronously.
 */
package com.solnodor.eureka;

import static com.solnodor.eureka.StubServers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {

	@Before
	public void setUp() {
		EurekaCore.initialize(RuntimeEnvironment.getApplication());
		EventLogger.initialize(RuntimeEnvironment.getApplication());
		EventLogger.clearEntireLog();
		EventLogger.clearLogRecord();
	}

	private static int lines() {
		String log = EventLogger.getLog();
		// Splitting an empty string gives one empty element, so the empty case is counted as 0 by
		// hand.
		return log.isEmpty() ? 0 : log.split("\n").length;
	}

	@Test
	public void logsSuppressesDuplicatesSavesReloadsAndExports() throws Exception {
		EventLogger.log(EventLogger.EVENT_OFFER_VIEWED, "offer-1");
		EventLogger.log(EventLogger.EVENT_OFFER_VIEWED, "offer-1");
		EventLogger.log(EventLogger.EVENT_OFFER_SAVED, "offer-1");
		EventLogger.log(EventLogger.EVENT_OFFER_REDEMPTION_SUCCESS, "offer-1");
		EventLogger.log(EventLogger.EVENT_OFFER_REDEMPTION_SUCCESS, "offer-1");
		// The repeated VIEWED and REDEMPTION_SUCCESS calls are suppressed, leaving four lines.
		await(() -> lines() == 4);

		EventLogger.saveLog();
		await(() -> EurekaCore.getDataManagerInstance().getString(EventLogger.EVENT_LOG_STORAGE_KEY, "")
				.split("\n").length == 4);
		// Clearing memory and re-initializing shows that the four lines come back from storage.
		EventLogger.clearCurrentLog();
		EventLogger.initialize(RuntimeEnvironment.getApplication());
		assertEquals(4, lines());
		// the reloaded log is saved once, with the new event after it
		EventLogger.log(EventLogger.EVENT_OFFER_SHARED, "offer-1");
		await(() -> lines() == 5);
		EventLogger.saveLog();
		await(() -> EurekaCore.getDataManagerInstance().getString(EventLogger.EVENT_LOG_STORAGE_KEY, "")
				.split("\n").length == 5);

		JSONArray actions = EventLogger.getLogJsonObject().getJSONArray("userActions");
		// The export holds the same five entries, oldest first.
		assertEquals(5, actions.length());
		assertTrue(actions.getJSONObject(0).toString().contains(EventLogger.EVENT_OFFER_VIEWED));
		assertTrue(EventLogger.getFormattedLog().startsWith("{\"userActions\":["));
	}

	@Test
	public void clearingTheRecordLetsAnEventLogAgain() throws Exception {
		EventLogger.log(EventLogger.EVENT_OFFER_SHARED, "offer-2");
		EventLogger.log(EventLogger.EVENT_OFFER_SHARED, "offer-2");
		// Clearing the record alone lets the third SHARED call log, giving two lines.
		EventLogger.clearLogRecord();
		EventLogger.log(EventLogger.EVENT_OFFER_SHARED, "offer-2");
		await(() -> lines() == 2);
		// events that are not offer actions are not suppressed by another event's record
		EventLogger.log(EventLogger.EVENT_CARD_VIEWED, "Costco");
		// Card events for the same name each log, giving four lines.
		EventLogger.log(EventLogger.EVENT_CARD_MODIFIED, "Costco");
		await(() -> lines() == 4);
	}
}
