/*
 * Reads one override JSON object into values that are set once in the constructor and only read
 * afterwards.
 */
package com.taldarel.support;

import org.json.JSONObject;

/**
 * One entry of the stored "overrides" list: new prescription values for one exercise entry at one
 * scheduled event.
 */
public class OverrideEntry {

    private int eventId;
    private int entryId;
    private String sets;
    private String reps;
    private String tempo;
    private String rest;
    private String time;
    private String intensity;

    /**
     * Missing keys give 0 for the two ids through optInt and "" for the texts through optString;
     * optInt also reads a number held in a string. For {"event_id":5,"entry_id":"9","sets":"3"}
     * this gives eventId 5, entryId 9, sets "3" and reps "".
     */
    public OverrideEntry(JSONObject overrideObject) {
        eventId = overrideObject.optInt("event_id");
        entryId = overrideObject.optInt("entry_id");
        sets = overrideObject.optString("sets");
        reps = overrideObject.optString("reps");
        tempo = overrideObject.optString("tempo");
        rest = overrideObject.optString("rest");
        time = overrideObject.optString("time");
        intensity = overrideObject.optString("intensity");
    }

    public int getEventId() {
        return eventId;
    }

    public int getEntryId() {
        return entryId;
    }

    public String getSets() {
        return sets;
    }

    public String getReps() {
        return reps;
    }

    public String getTempo() {
        return tempo;
    }

    public String getRest() {
        return rest;
    }

    public String getTime() {
        return time;
    }

    public String getIntensity() {
        return intensity;
    }
}
