/*
 * Checks how stored events reach the server. The tests cover per-tid uploads that then delete
 * their files, the force-upload list, the forbid switch with submitAll, a refused upload kept on
 * file for a retry, a zero delay time, and the data-path and cache limits.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class UploadTest extends AthenaTestCase {
    @Before
    public void setUp() throws Exception {
        start();
    }

    @Test
    public void eventsOfTwoTidsUploadSeparatelyAndLeaveTheirFiles() throws Exception {
        track("two_a", 5678001);
        track("two_b", 5678004);
        assertEquals(5678001, awaitEvent("two_a").getInt("tid"));
        assertEquals(5678004, awaitEvent("two_b").getInt("tid"));
        // Files go only after their uploads, so this waits beyond the events' arrival.
        await(() -> !storedFile(5678001).exists() && !storedFile(5678004).exists());
    }

    @Test
    public void forcedTidUploadsAtOnceWhileAnotherWaitsForItsInterval() throws Exception {
        // Both tids upload once before the force list is set, so the next pair starts from a
        // recent upload on each tid.
        track("prime_2", 5678002);
        track("prime_5", 5678005);
        awaitEvent("prime_2");
        awaitEvent("prime_5");
        AthenaAnalytics.setForceUploadList(new ArrayList<>(Collections.singletonList(5678002)));
        track("forced", 5678002);
        track("waiting", 5678005);
        awaitEvent("forced");
        AthenaAnalytics.setForceUploadList(null);
        // 5678005 is not in the force list; even after forced has arrived, waiting must still be
        // on file and not at the server.
        assertTrue(received("waiting").isEmpty());
        assertTrue(stored(5678005).contains("waiting"));
    }

    @Test
    public void forbiddenUploadsStayOnFileUntilSubmitAll() throws Exception {
        AthenaAnalytics.forbidUpload(true);
        track("held", 5678001);
        await(() -> stored(5678001).contains("held"));
        assertTrue(received("held").isEmpty());
        AthenaAnalytics.forbidUpload(false);
        AthenaAnalytics.submitAll();
        awaitEvent("held");
    }

    @Test
    public void refusedUploadStaysOnFileAndIsSentLater() throws Exception {
        // From here, uploads get 503 and the server does not keep them.
        server.setAccepting(false);
        // A baseline count, so that the wait below ends on the refused upload's own request.
        int requests = server.getRequests().size();
        track("refused", 5678004);
        await(() -> server.getRequests().size() > requests);
        // A 503 answer leaves the event in the tid's file.
        assertTrue(stored(5678004).contains("refused"));
        server.setAccepting(true);
        AthenaAnalytics.submitAll();
        awaitEvent("refused");
        // Once the retry is accepted, the tid's file must go.
        await(() -> !storedFile(5678004).exists());
    }

    @Test
    public void delayTimeZeroStoresEachEventAsTheWorkerHandlesIt() throws Exception {
        AthenaAnalytics analytics = AthenaAnalytics.getInstance(5678001);
        AthenaAnalytics.forbidUpload(true);
        // With zero delay, the event is stored as the worker takes it. The loop polls for up to
        // 100 × 50 ms = 5 s, and the assertion after it reports a timeout.
        analytics.setDelayTime(0);
        track("at_once", 5678001);
        for (int i = 0; i < 100 && !stored(5678001).contains("at_once"); i++) {
            Thread.sleep(50);
        }
        // Restored before the assertions, so a failure does not leave zero delay and held uploads
        // behind.
        analytics.setDelayTime(1000);
        AthenaAnalytics.forbidUpload(false);
        assertTrue(stored(5678001).contains("at_once"));
        assertTrue(analytics.isFree());
    }

    @Test
    public void storageSettingsChooseWhereAndHowManyEventsAreKept() throws Exception {
        File dir = Files.createTempDirectory("athena").toFile();
        AthenaAnalytics.setDataPath(dir.getPath());
        AthenaAnalytics.forbidUpload(true);
        // Two events at most: after kept_3, the file must hold only kept_2 and kept_3, so the
        // oldest is dropped.
        AthenaAnalytics.setMaxCacheCount(2);
        for (String name : Arrays.asList("kept_1", "kept_2", "kept_3")) {
            track(name, 5678001);
            // Waiting for each event before tracking the next keeps them stored in order.
            await(() -> stored(5678001).contains(name));
        }
        String kept = stored(5678001);
        // Stored events are one per line, so 2 lines means 2 events.
        assertEquals(2, kept.split("\n").length);
        assertTrue(kept.contains("kept_2") && kept.contains("kept_3"));

        // With a 1-byte limit, adding kept_4 must leave the stored file empty.
        AthenaAnalytics.setMaxCacheSize(1);
        track("kept_4", 5678001);
        await(() -> stored(5678001).isEmpty());
        // Restores a 5 × 1024 × 1024 byte limit and a 1000-event count, turns uploads back on and
        // clears the data path.
        AthenaAnalytics.setMaxCacheSize(5L * 1024 * 1024);
        AthenaAnalytics.setMaxCacheCount(1000);
        AthenaAnalytics.forbidUpload(false);
        AthenaAnalytics.setDataPath(null);
    }
}
