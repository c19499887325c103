/*
 * Records each tid once, in a copy-on-write list, so readers such as fetchConfigs can iterate
 * while another thread registers a tid.
 */
package com.transsion.athena.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tids registered in this process, in registration order.
 */
public class TidRegistry {
    private static final List<Integer> tids = new CopyOnWriteArrayList<>();

    /**
     * synchronized makes the check and the add one step, so two threads registering the same tid
     * cannot both add it.
     */
    public static synchronized void register(int tid) {
        if (!tids.contains(tid)) {
            tids.add(tid);
        }
    }

    public static boolean isRegistered(String appId) {
        for (Integer tid : tids) {
            // An app id matches any tid whose digits start with it, e.g. app 5678 matches tid
            // 5678001.
            if (String.valueOf(tid).startsWith(appId)) {
                return true;
            }
        }
        return false;
    }

    public static List<Integer> getTids() {
        return tids;
    }
}
