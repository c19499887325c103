/*
 * Holds one event: its name, its JSON payload and its tid. TrackUploader.add reads the payload and
 * the tid, and groups events by tid.
 */
package com.transsion.athena.entry;

import org.json.JSONObject;

/**
 * One event on its way from EventSender through the worker to the uploader.
 */
public class Track {
    private String eventName;
    private JSONObject json;
    private int tid;

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Returns the same object setJson stored; the uploader adds the sid key to it in place.
     */
    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }
}
