/*
 * One buffered track call, holding its name, optional data and tid until flushPendingEvents
 * replays it.
 */
package com.transsion.ga;

import com.transsion.athena.data.TrackData;

public class PendingEvent {
    String name;
    TrackData data;
    int tid;

    public PendingEvent(String name, TrackData data, int tid) {
        this.name = name;
        this.data = data;
        this.tid = tid;
    }
}
