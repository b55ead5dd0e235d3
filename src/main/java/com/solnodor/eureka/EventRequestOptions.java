/*
 * Holds the query options for fetching local events and turns them into a map of request
 * parameters. Numeric options use -1 to mean unset and string options use null. getParamMap sends
 * only the values that are set, plus the category, which is always present. The two setLocation
 * overloads keep location as either coordinates or a zip by clearing the other form.
 * isOldRequestInvalid compares two option sets to tell whether an earlier request no longer
 * matches a new one.
 */
package com.solnodor.eureka;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Options to be used to retrieve local events
 */
public class EventRequestOptions {
    /**
     * Category to query; it must be non-null when the parameter map is built, because a switch on
     * a null enum throws NullPointerException.
     */
    private LocalEvent.EventType mEventType;
    /**
     * Paging bounds sent as the first and max parameters; NO_VALUE_NUMBER (-1) leaves them out of
     * the request.
     */
    private int mFirstIndex;
    private int mMaxIndex;
    /**
     * Location as text, either coordinates or a zip, kept exclusive by setLocation; null means not
     * set.
     */
    private String mLat;
    private String mLon;
    private String mZip;
    /**
     * Radius is passed through as given; null leaves it out.
     */
    private String mRadius;
    /**
     * Event time range; -1 means unset.
     */
    private long mStartTime;
    private long mStopTime;

    // Default value for integer valued options
    private static final int NO_VALUE_NUMBER = -1;

    // Parameter name constants
    private static final String PARAM_EVENT_CATEGORY = "category";
    private static final String PARAM_MAX_INDEX = "max";
    private static final String PARAM_FIRST_INDEX = "first";
    private static final String PARAM_LAT = "latitude";
    private static final String PARAM_LON = "longitude";
    private static final String PARAM_RADIUS = "radius";
    private static final String PARAM_ZIP = "zip";
    private static final String PARAM_EVENT_RANGE_START = "start";
    private static final String PARAM_EVENT_RANGE_STOP = "stop";

    /**
     * Every numeric option starts unset (-1) and the strings stay null, so a fresh object sends
     * only the category.
     */
    public EventRequestOptions(LocalEvent.EventType eventType) {
        // Use integer fields as flags
        mFirstIndex = NO_VALUE_NUMBER;
        mMaxIndex = NO_VALUE_NUMBER;
        mStartTime = NO_VALUE_NUMBER;
        mStopTime = NO_VALUE_NUMBER;

        setEventType(eventType);
    }

    /**
     * Copy constructor
     * @param opts Options to copy
     */
    public EventRequestOptions(EventRequestOptions opts) {
        // Use delegation
        this(opts.getEventType());

        // The setters for lat, lon and zip are private but callable here, so the copy keeps the
        // source's location fields as they are, without setLocation's clearing.
        setFirstIndex(opts.getFirstIndex());
        setMaxIndex(opts.getMaxIndex());
        setLat(opts.getLat());
        setLon(opts.getLon());
        setZip(opts.getZip());
        setRadius(opts.getRadius());
        setStartTime(opts.getStartTime());
        setStopTime(opts.getStopTime());
    }

    public LocalEvent.EventType getEventType() {
        return mEventType;
    }

    public void setEventType(LocalEvent.EventType mEventType) {
        this.mEventType = mEventType;
    }

    public int getFirstIndex() {
        return mFirstIndex;
    }

    public void setFirstIndex(int mFirstIndex) {
        this.mFirstIndex = mFirstIndex;
    }

    public int getMaxIndex() {
        return mMaxIndex;
    }

    public void setMaxIndex(int mMaxIndex) {
        this.mMaxIndex = mMaxIndex;
    }

    /**
     * Coordinates win: zip is cleared so getParamMap won't send both location forms.
     */
    public void setLocation(String lat, String lon) {
        setLat(lat);
        setLon(lon);

        // Zip is not primary identifier of location; null it out
        setZip(null);

        Log.d(getClass(), "Lat set to: " + lat + "; Long set to: " + lon + "; Zip set to null");
    }

    /**
     * Zip wins: coordinates are cleared. A null zip here leaves no location set at all.
     */
    public void setLocation(String zip) {
        setZip(zip);

        // Zip is primary identifier of location; null out coordinates
        setLat(null);
        setLon(null);

        Log.d(getClass(), "Zip set to " + mZip + "; Lat/long set to null");
    }

    public String getLat() {
        return mLat;
    }

    private void setLat(String mLat) {
        this.mLat = mLat;
    }

    public String getLon() {
        return mLon;
    }

    public boolean hasLatLng() {
        return (getLat() != null) && (getLon() != null);
    }

    public String getZip() {
        return mZip;
    }

    public boolean hasZip() {
        return mZip != null;
    }

    private void setZip(String mZip) {
        this.mZip = mZip;
    }

    private void setLon(String mLon) {
        this.mLon = mLon;
    }

    public String getRadius() {
        return mRadius;
    }

    public void setRadius(String mRadius) {
        this.mRadius = mRadius;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long mStartTime) {
        this.mStartTime = mStartTime;
    }

    public long getStopTime() {
        return mStopTime;
    }

    public void setStopTime(long mStopTime) {
        this.mStopTime = mStopTime;
    }

    /**
     * Get the current parameter set as a map of strings
     * @return A HashMap of the request options
     */
    public HashMap<String, String> getParamMap() {
        HashMap<String, String> params = new HashMap<String, String>();

        // We always set category
        params.put(PARAM_EVENT_CATEGORY, getEventCategoryParam(mEventType));

        // An option set to exactly -1 counts as unset and is left out, so -1 itself can never be
        // sent. Example: first 0 and max 20 give first="0" and max="20" beside the category.
        if (getFirstIndex() != NO_VALUE_NUMBER) {
            params.put(PARAM_FIRST_INDEX, String.valueOf(getFirstIndex()));
        }

        if (getMaxIndex() != NO_VALUE_NUMBER) {
            params.put(PARAM_MAX_INDEX, String.valueOf(getMaxIndex()));
        }

        // start and stop are longs compared with the int -1, which widens to long, so only -1 is
        // skipped and any other negative value is sent.
        if (getStartTime() != NO_VALUE_NUMBER) {
            params.put(PARAM_EVENT_RANGE_START, String.valueOf(getStartTime()));
        }

        if (getStopTime() != NO_VALUE_NUMBER) {
            params.put(PARAM_EVENT_RANGE_STOP, String.valueOf(getStopTime()));
        }

        // Zip and coordinates are each added when non-null; after a setLocation call only one of
        // the two forms is present.
        if (getZip() != null) {
            params.put(PARAM_ZIP, getZip());
        }

        if (getLat() != null) {
            params.put(PARAM_LAT, getLat());
        }
        if (getLon() != null) {
            params.put(PARAM_LON, getLon());
        }

        if (getRadius() != null) {
            params.put(PARAM_RADIUS, getRadius());
        }

        return params;
    }

    public String toString() {
        HashMap<String, String> params = getParamMap();
        // Keys follow HashMap iteration order, so the order in the text is not fixed.
        ArrayList<String> keys = new ArrayList(params.keySet());
        String str = "";
        String key;

        for (int i = 0; i < keys.size(); i++) {
            key = keys.get(i);

            // The last pair gets no trailing separator: two entries give text such as "category =
            // all; max = 20", and the category alone gives "category = all".
            if (i == keys.size() - 1) {
                str = str + key + " = " + params.get(key);
            } else {
                str = str + key + " = " + params.get(key) + "; ";
            }
        }

        return str;
    }

    /**
     * Helper functions
     */
    private static String getEventCategoryParam(LocalEvent.EventType eventType) {
        String param;

        // Maps each type to its parameter text; ALL and any unlisted constant fall through to
        // "all". A null type throws NullPointerException here.
        switch (eventType) {
            case MUSIC:
                param = "music";
                break;
            case FAMILY:
                param = "family";
                break;
            case ARTS:
                param = "arts";
                break;
            case FOOD_DRINK:
                param = "foodndrink";
                break;

            case COMMUNITY:
                param = "community";
                break;

            case SPORTS:
                param = "sports";
                break;

            case ALL:
            default:
                param = "all";
                break;
        }

        return param;
    }

    /**
     * Returns true when the two option sets differ in event type, lat, lon, zip, start or stop
     * time; first, max and radius are not compared. For each nullable field, both null counts as
     * equal and exactly one null counts as a change. Example: old options with only a zip against
     * new ones with coordinates already return true at the lat check, null against set.
     */
    public static boolean isOldRequestInvalid(
            EventRequestOptions oldOpts,
            EventRequestOptions newOpts) {
        // Variables used to determine if queue should be flushed.
        LocalEvent.EventType oldEventType = oldOpts.getEventType();
        LocalEvent.EventType newEventType = newOpts.getEventType();

        String oldLat = oldOpts.getLat();
        String oldLon = oldOpts.getLon();
        String oldZip = oldOpts.getZip();

        String newLat = newOpts.getLat();
        String newLon = newOpts.getLon();
        String newZip = newOpts.getZip();

        long oldStart = oldOpts.getStartTime();
        long oldStop = oldOpts.getStopTime();
        long newStart = newOpts.getStartTime();
        long newStop = newOpts.getStopTime();

        // We'll return true if any option to compare is invalid
        if (oldEventType != null && newEventType != null) {
            if (oldEventType != newEventType) {
                return true;
            }
        } else if (oldEventType != null && newEventType == null) {
            return true;
        } else if (oldEventType == null && newEventType != null) {
            return true;
        }

        if (oldLat != null && newLat != null) {
            if (!oldLat.equals(newLat)) {
                return true;
            }
        } else if (oldLat != null && newLat == null) {
            return true;
        } else if (oldLat == null && newLat != null) {
            return true;
        }

        if (oldLon != null && newLon != null) {
            if (!oldLon.equals(newLon)) {
                return true;
            }
        } else if (oldLon != null && newLon == null) {
            return true;
        } else if (oldLon == null && newLon != null) {
            return true;
        }

        if (oldZip != null && newZip != null) {
            if (!oldZip.equals(newZip)) {
                return true;
            }
        } else if (oldZip != null && newZip == null) {
            return true;
        } else if (oldZip == null && newZip != null) {
            return true;
        }

        // These values are numbers, so we can use == to compare them.
        if (oldStart != newStart) {
            return true;
        }

        if (oldStop != newStop) {
            return true;
        }

        // If we've made it here, everything's good; option isn't invalid
        return false;
    }

} // class EventRequestOptions
