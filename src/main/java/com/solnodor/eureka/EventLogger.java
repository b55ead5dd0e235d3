package com.solnodor.eureka;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static class to record and store user events
 */
public class EventLogger {

    /**
     * All entries and saves run in submission order on this one thread, so a save sees every entry
     * submitted before it.
     */
    private static ExecutorService logger = Executors.newSingleThreadExecutor();
    private static StringBuffer mLogBuffer;

    /**
     * Maps an offer payload to nine flags, one per OFFER_*_INDEX, marking which offer actions were
     * already logged for it.
     */
    private static Map<String, Boolean[]> mLogRecord;

    private static final String ACTION_TYPE_KEY = "actionType";
    private static final String EVENT_TIMESTAMP_KEY = "eventTimestamp";
    private static final String PAYLOAD_KEY = "payload";
    private static final String LATITUDE_KEY = "latitude";
    private static final String LONGITUDE_KEY = "longitude";

    // Event Constants
    public static final String EVENT_LOCAL_EVENT_VIEWED = "Event_Viewed";
    public static final String EVENT_LOCAL_EVENT_SHARED = "Event_Shared";
    public static final String EVENT_LOCAL_EVENT_LINKED = "Event_Linked";
    public static final String EVENT_LOCAL_EVENT_ADDED_TO_CALENDAR = "Event_Added_To_Calendar";
    public static final String EVENT_LOCAL_EVENT_DIAL = "Event_Dial";
    public static final String EVENT_LOCAL_EVENT_LOCATE = "Event_Locate";
    public static final String EVENT_LOCAL_EVENT_BUY = "Event_Buy";
    public static final String EVENT_LIST_VIEWED = "List_Viewed";
    public static final String EVENT_LIST_CREATED = "List_Created";
    public static final String EVENT_LIST_MODIFIED = "List_Modified";
    public static final String EVENT_LIST_DELETED = "List_Deleted";
    public static final String EVENT_CARD_VIEWED = "Card_Viewed";
    public static final String EVENT_CARD_CREATED = "Card_Created";
    public static final String EVENT_CARD_MODIFIED = "Card_Modified";
    public static final String EVENT_CARD_DELETED = "Card_Deleted";

    public static final String EVENT_USER_OPT_IN = "User_Opt_In";
    public static final String EVENT_USER_OPT_OUT = "User_Opt_Out";

    // Offer Constants
    public static final String EVENT_OFFER_PRESENTED = "Offer_Presented";
    public static final String EVENT_OFFER_VIEWED = "Offer_Viewed";
    public static final String EVENT_OFFER_LIKED = "Offer_Liked";
    public static final String EVENT_OFFER_DISLIKED = "Offer_Disliked";
    public static final String EVENT_OFFER_UNLIKED = "Offer_Unliked";
    public static final String EVENT_OFFER_UNDISLIKED = "Offer_Undisliked";
    public static final String EVENT_OFFER_SAVED = "Offer_Saved";
    public static final String EVENT_OFFER_DELETED = "Offer_Deleted";
    public static final String EVENT_OFFER_SHARED = "Offer_Shared";
    public static final String EVENT_OFFER_REDEEMED_INTENT = "Offer_Redeemed_Intent";
    public static final String EVENT_OFFER_REDEMPTION_SUCCESS = "Offer_Redemption_Success";
    public static final String EVENT_OFFER_REDEMPTION_FAIL = "Offer_Redemption_Fail";

    private static final int OFFER_PRESENTED_INDEX = 0;
    private static final int OFFER_VIEWED_INDEX = 1;
    private static final int OFFER_LIKED_INDEX = 2;
    private static final int OFFER_DISLIKED_INDEX = 3;
    private static final int OFFER_UNLIKED_INDEX = 4;
    private static final int OFFER_UNDISLIKED_INDEX = 5;
    private static final int OFFER_SAVED_INDEX = 6;
    private static final int OFFER_DELETED_INDEX = 7;
    private static final int OFFER_SHARED_INDEX = 8;

    /**
     * The persisted log is one string of newline-separated JSON objects under this key.
     */
    protected static final String EVENT_LOG_STORAGE_KEY = "EventLog";

    /**
     * LogEntry class for event logging
     */
    private static class LogEntry implements Runnable {
        private long mTime;
        private String mEventName;
        private String mPayload;
        private double mLat;
        private double mLon;

        /**
         * LogEntry constructors
         */
        private LogEntry(String eventName) {
            mEventName = eventName;
            mTime = System.currentTimeMillis();
            mPayload = "";
            defaultLocation();
        }
        private LogEntry(String eventName, String payload) {
            mEventName = eventName;
            mPayload = payload;
            mTime = System.currentTimeMillis();
            defaultLocation();
        }
        private LogEntry(String eventName, String payload, double lat, double lon) {
            mEventName = eventName;
            mPayload = payload;
            mTime = System.currentTimeMillis();
            mLat = lat;
            mLon = lon;
        }
        /**
         * Leaves payload null and location at 0.0; toJsonObject then omits the payload key, since
         * JSONObject.put with null removes it.
         */
        private LogEntry(String eventName, long time) {
            mEventName = eventName;
            mTime = time;
        }

        private void defaultLocation() {
            mLat = 0.0;
            mLon = 0.0;
        }

        public JSONObject toJsonObject() throws JSONException {
            JSONObject toReturn = new JSONObject();

            // Put each attribute as JSON key value pair
            toReturn.put(ACTION_TYPE_KEY, mEventName);
            // Timestamp and coordinates are sent as strings, not numbers.
            toReturn.put(EVENT_TIMESTAMP_KEY, String.valueOf(mTime));
            toReturn.put(PAYLOAD_KEY, mPayload);
            toReturn.put(LATITUDE_KEY, String.valueOf(mLat));
            toReturn.put(LONGITUDE_KEY, String.valueOf(mLon));

            return toReturn;
        }

        @Override
        public void run() {
            // Runs on the logger thread, not the caller's.
            appendLog(this);
        }
    }

    // Runnable to be submitted by calling saveLog() method
    private static Runnable saveLogRunnable = new Runnable() {
        @Override
        public void run() {
            // The buffer already holds the stored log (initialize loads it), so it replaces it.
            saveLogToFile(false);
        }
    };

    /**
     * Initializes the Event Log buffer
     * @param context Context used for accessing app sandbox
     */
    public static void initialize(Context context) {
        // Must run before any log call; until then the buffer and record are null. The saved log
        // is loaded into the buffer.
        String previousLog = EurekaCore.getDataManagerInstance().getString(EVENT_LOG_STORAGE_KEY, "");
        mLogBuffer = new StringBuffer(previousLog);

        // Initialize the Log Record
        initLogRecord();
    }

    /**
     * Log an event with a name, but no payload
     * @param eventName Name of the event
     */
    public static synchronized void log(String eventName) {
        logger.submit(new LogEntry(eventName));
    }

    /**
     * Log an event with a name and payload
     * @param eventName Name of the event
     * @param eventPayload Payload of the event
     */
    public static synchronized void log(String eventName, String eventPayload) {
        // Find correct index in the appropriate log type
        int recordIndex = getLogRecordIndex(eventName);
        // Redemption actions and events that are not offer actions skip duplicate suppression and
        // are logged every time.
        if (!isRedemptionAction(eventName) && recordIndex >= 0) {

            // A null payload is a valid map key, so all null-payload events share one record.
            if (!mLogRecord.containsKey(eventPayload)) {
                // Insert new payload and submit new log
                Boolean[] newRecords = new Boolean[9];
                for (int i = 0; i < newRecords.length; i++) {
                    newRecords[i] = false;
                }

                logger.submit(new LogEntry(eventName, eventPayload));
                newRecords[recordIndex] = true;
                mLogRecord.put(eventPayload, newRecords);
            } else {
                // Get the correct record entry from map and check if true
                Boolean[] records = mLogRecord.get(eventPayload);
                // An action already logged for this payload is dropped; only clearLogRecord() lets
                // it log again.
                if (!records[recordIndex]) {
                    logger.submit(new LogEntry(eventName, eventPayload));
                    records[recordIndex] = true;
                    mLogRecord.put(eventPayload, records);
                }
            }
        } else {
            logger.submit(new LogEntry(eventName, eventPayload));
        }
    }

    /**
     * Add a given LogEntry object to the event log buffer
     * @param event Given LogEntry
     */
    private static void appendLog(LogEntry event) {
        // Add entire event in the JSON format, plus a line break
        try {
            // One JSON object per line; getLogJsonObject() relies on this to split entries.
            mLogBuffer.append(event.toJsonObject().toString() + "\n");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Commit log to storage
     */
    public static synchronized void saveLog() {
        // Submit the appropriate runnable
        logger.submit(saveLogRunnable);
    }

    /**
     * Store log and optionally include existing log
     */
    private static void saveLogToFile(boolean appended) {
        String currLog = mLogBuffer.toString();
        EurekaDataManager mgr = EurekaCore.getDataManagerInstance();
        String fullLog;

        if (appended) {
            // Stored text plus the buffer is written back.
            fullLog = mgr.getString(EVENT_LOG_STORAGE_KEY, "");
            fullLog = fullLog + currLog;
        } else {
            fullLog = currLog;
        }

        // The result of the commit is ignored, so a failed write loses this save without notice.
        mgr.put(EVENT_LOG_STORAGE_KEY, fullLog);
    }

    /**
     * Get the contents of the current (transient) log
     * @return The active log (not saved to file)
     */
    public static synchronized String getLog() {
        return mLogBuffer.toString();
    }

    /**
     * Clear the current log buffer
     */
    public static void clearCurrentLog() {
        // Not queued on the logger thread, so entries already submitted may still append to the
        // old or new buffer.
        mLogBuffer = new StringBuffer();
    }

    /**
     * Clear the stored log history
     */
    public static void clearLogHistory() {
        EurekaCore.getDataManagerInstance().put(EVENT_LOG_STORAGE_KEY, "");
    }

    /**
     * Clear both current log buffer and log history
     */
    public static void clearEntireLog() {
        clearCurrentLog();
        clearLogHistory();
    }

    /**
     * Get a formatted log string for transmission
     */
    public static String getFormattedLog() throws JSONException {
        JSONObject logObject = new JSONObject();
        JSONArray dataEventsArray = new JSONArray();

        // Iterate through lines
        Scanner scanner = new Scanner(mLogBuffer.toString());
        while (scanner.hasNextLine()) {
            JSONObject eventObject = new JSONObject(scanner.nextLine());
            dataEventsArray.put(eventObject);
        }

        logObject.put("userActions", dataEventsArray);

        return logObject.toString();
    }

    /**
     * Get the log as a single JSON object
     * @return JSON object holding the array of logged events
     * @throws JSONException if a log line isn't valid JSON
     */
    public static JSONObject getLogJsonObject() throws JSONException {
        JSONObject logObject = new JSONObject();
        JSONArray dataEventsArray = new JSONArray();

        // Iterate through log lines and append them in event array
        Scanner scanner = new Scanner(mLogBuffer.toString());
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            // Blank lines, such as a trailing newline, are skipped.
            if (line.length() > 0) {
                JSONObject eventObject = new JSONObject(line);
                dataEventsArray.put(eventObject);
            }
        }

        logObject.put("userActions", dataEventsArray);

        return logObject;
    }

    /**
     * Initialize the record used for duplicate suppression
     */
    private static void initLogRecord() {
        // Keeps an existing record, so calling initialize again does not reset duplicate
        // suppression.
        if (mLogRecord == null) {
            mLogRecord = new HashMap<String, Boolean[]>();
        }
    }

    /**
     * Clear the Log Record
     */
    public static void clearLogRecord() {
        // Throws NullPointerException if called before initialize.
        mLogRecord.clear();
    }

    /**
     * Method to retrieve the correct Log Record index for the given action
     * @param action Eureka Event
     * @return the correct index, or -1 for an event that is not an offer action
     */
    private static int getLogRecordIndex(String action) {
        int index = 0;

        if (action.equals(EVENT_OFFER_PRESENTED)) {
            index = OFFER_PRESENTED_INDEX;
        } else if (action.equals(EVENT_OFFER_VIEWED)) {
            index = OFFER_VIEWED_INDEX;
        } else if (action.equals(EVENT_OFFER_LIKED)) {
            index = OFFER_LIKED_INDEX;
        } else if (action.equals(EVENT_OFFER_DISLIKED)) {
            index = OFFER_DISLIKED_INDEX;
        } else if (action.equals(EVENT_OFFER_UNLIKED)) {
            index = OFFER_UNLIKED_INDEX;
        } else if (action.equals(EVENT_OFFER_UNDISLIKED)) {
            index = OFFER_UNDISLIKED_INDEX;
        } else if (action.equals(EVENT_OFFER_SAVED)) {
            index = OFFER_SAVED_INDEX;
        } else if (action.equals(EVENT_OFFER_DELETED)) {
            index = OFFER_DELETED_INDEX;
        } else if (action.equals(EVENT_OFFER_SHARED)) {
            index = OFFER_SHARED_INDEX;
        } else {
            // Not an offer action, so it has no flag in the record
            index = -1;
        }

        return index;
    }

    /**
     * Method to determine if a given Event should not be checked against the log record
     * @param action Eureka Event
     * @return returns true if redeeming action, false if not
     */
    private static boolean isRedemptionAction(String action) {
        boolean isRedemptionAction = false;

        if (action.equals(EVENT_OFFER_REDEEMED_INTENT)) {
            isRedemptionAction = true;
        } else if (action.equals(EVENT_OFFER_REDEMPTION_SUCCESS)) {
            isRedemptionAction = true;
        } else if (action.equals(EVENT_OFFER_REDEMPTION_FAIL)) {
            isRedemptionAction = true;
        }

        return isRedemptionAction;
    }

} // class EventLogger
