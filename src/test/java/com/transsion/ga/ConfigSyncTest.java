/*
 * Checks config syncing under policy 1. The first fetch after start asks for the app id and
 * reaches the config listener. A changed server config then comes back from one /configs request
 * naming both the app id and the tid just tracked. Its intervals decide which tids are enabled,
 * and tracking again within the sync interval fetches nothing more.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.transsion.athena.entry.config.TidConfigBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class ConfigSyncTest extends AthenaTestCase {
    @Test
    public void policyOneFetchesAllTidsOncePerSyncInterval() throws Exception {
        // The test polls this list's size while the listener adds to it, so a copy-on-write list
        // is used.
        List<List<TidConfigBean>> told = new CopyOnWriteArrayList<>();
        AthenaAnalytics.setConfigListener(told::add);
        start("{\"policy\":1,\"syncInterval\":60000,\"tids\":[{\"tid\":5678001,\"uploadInterval\":0}]}");
        // BackEndServer answers a /config query with every tid that starts with the query's id, so
        // tid=5678 brings back 5678001 here.
        assertEquals("/config?tid=5678", server.getRequests().get(0));
        assertEquals(1, told.get(0).size());

        server.setConfig("{\"policy\":1,\"syncInterval\":60000,"
                + "\"tids\":[{\"tid\":5678001,\"uploadInterval\":-1},{\"tid\":5678002,\"uploadInterval\":0}]}");
        track("first", 5678001);
        await(() -> told.size() == 2);
        // The server splits this query at commas and matches by prefix, so 5678001 and 5678002
        // both come back. The new config gives 5678001 an interval of -1, which the next
        // assertions expect to disable it.
        assertTrue(server.getRequests().contains("/configs?tids=5678,5678001"));
        assertTrue(AthenaAnalytics.isTidEnable(5678002));
        assertFalse(AthenaAnalytics.isTidEnable(5678001));

        track("second", 5678002);
        awaitEvent("second");
        // startsWith("/config") also counts /configs requests, so a count of 2 means tracking a
        // second time within the 60000 ms interval fetched no config.
        assertEquals(2, server.getRequests().stream().filter(request -> request.startsWith("/config")).count());
    }
}
