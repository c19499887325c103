/*
 * Turns an event name and JSON payload into a Track for the TrackWorker. The payload is stamped
 * with the time, the event name and, unless skipped for the tid or disabled, the scode. Without a
 * worker, only a step callback is reported.
 */
package com.transsion.ga;

import com.transsion.athena.data.GlobalConfig;
import com.transsion.athena.entry.Track;

import org.json.JSONException;
import org.json.JSONObject;

class EventSender {
    private TrackWorker worker;
    private final static String LOGTAG = EventSender.class.getName();

    public EventSender(TrackWorker worker) {
        // A null worker leaves the field null, which makes send report step 202 instead of
        // enqueuing.
        if (worker != null) {
            this.worker = worker;
        }
    }

    /**
     * Build a track from the event and hand it to the worker.
     */
    public void send(String name, JSONObject json, int tid) {
        if (worker == null) {
            GlobalConfig.getStepCallBack().step(tid, 202, "appId:" + tid);
        } else {
            Track track = new Track();
            track.setEventName(name);
            try {
                // The caller's JSON object is modified in place. If a put throws, the exception is
                // swallowed and the track is still enqueued with the fields added so far.
                json.put("ts", System.currentTimeMillis());
                json.put("event", name);
                if (!GlobalConfig.isScodeSkipped(tid) && !GlobalConfig.isScodeDisabled()) {
                    json.put("scode", GlobalConfig.getScode());
                }
            } catch (JSONException e1) {

            }
            track.setJson(json);
            track.setTid(tid);

            worker.enqueue(track);
        }
    }

    public TrackWorker getWorker() {
        return worker;
    }

    public void setDelay(int delay) {
        worker.setFlushInterval(delay);
    }

}
