package com.solnodor.eureka;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract getLocalEvents() callback mechanism.
 * Calls back with an array of local events, or an error if failed.
 */
public abstract class GetLocalEventsCallback extends EurekaCallback<ArrayList<LocalEvent>> {

    private LocalEvent.EventType mEventType;

    private static final String EVENTS_KEY = "cityEvents";

    public GetLocalEventsCallback(LocalEvent.EventType eventType) {
        mEventType = eventType;
    } // constructor

    @Override
    public void onResponse(JSONObject response) {
        Log.d(getClass(), response.toString());

        // Stays null if the array is missing or parsing fails; done then receives null with the
        // error.
        ArrayList<LocalEvent> events = null;
        JSONObject eventJson;
        JSONArray eventsArray;
        Exception parseError = null;
        LocalEvent currEvent;

        try {
            // The "cityEvents" field holds the array of events
            eventsArray = response.getJSONArray(EVENTS_KEY);

            if (eventsArray != null) {
                events = new ArrayList<LocalEvent>();

                for (int i = 0; i < eventsArray.length(); i++) {
                    eventJson = eventsArray.getJSONObject(i);
                    currEvent = new LocalEvent(eventJson);

                    // EventType metadata is added from the request.
                    currEvent.setEventType(mEventType.toString());
                    events.add(currEvent);
                }
            }
        } catch (JSONException e) {
            parseError = e;
        } finally {
            // Runs even on a parse error, so the callback always fires once per response.
            done(events, parseError);
        }
    } // onResponse

    @Override
    public void onErrorResponse(VolleyError error) {
        // The Volley error is wrapped with only its message; the cause and network response are
        // not passed on.
        done(null, new Exception(error.getMessage()));
    } // onErrorResponse

} // class GetLocalEventsCallback
