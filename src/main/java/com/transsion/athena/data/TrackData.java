/*
 * Gathers an event's custom fields in one JSONObject, either one at a time through the chainable
 * add or all at once from a Bundle.
 */
package com.transsion.athena.data;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The custom fields of one event.
 */
public class TrackData {
    private final JSONObject jsonObject = new JSONObject();

    public TrackData() {
    }

    public TrackData(Bundle bundle) {
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    // JSONObject.wrap converts each Bundle value to a JSON-compatible value, such
                    // as a collection to a JSONArray. A value it cannot convert becomes null, and
                    // putting null removes the key.
                    jsonObject.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (JSONException e) {
                    // a key that JSON cannot hold is left out
                }
            }
        }
    }

    public TrackData add(String key, String value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            // a null key is left out
        }
        return this;
    }

    public JSONObject getJsonObject() {
        // Returns the same object the fields were added to, so later add calls still show in it.
        return jsonObject;
    }
}
