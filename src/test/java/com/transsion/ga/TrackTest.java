/*
 * Checks the track path against the configs that start leaves in place. The tests cover argument
 * checks, the fields each event carries, enabled and disabled tids, package-name hashing, the
 * enable switch, sessions and the step callback. Each test tracks through the library, then reads
 * what the server received or what was stored on file.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import athena.lib.common.data.StorageHelper;

import com.transsion.athena.data.GlobalConfig;
import com.transsion.athena.data.TrackData;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class TrackTest extends AthenaTestCase {
    @Before
    public void setUp() throws Exception {
        start();
    }

    @Test
    public void trackRejectsAnUnregisteredTidAndAnEmptyName() {
        try {
            // The instance is got for 5678, but the tid passed, 9999001, has no config, and that
            // must throw.
            AthenaAnalytics.getInstance(5678).track("stray", null, 9999001);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // An empty event name must throw as well, even on a registered tid.
            track("", 5678001);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void trackedEventCarriesItsFieldsTimeNameAndScode() throws Exception {
        AthenaAnalytics.getInstance(5678001).track("buy", new TrackData().add("item", "book"), 5678001);
        // Tracked for comparison: this event must lack scode, while buy on 5678001 carries S1.
        track("skipped", 5678004);
        JSONObject buy = awaitEvent("buy");
        assertEquals("book", buy.getString("item"));
        assertEquals("S1", buy.getString("scode"));
        // ts is added by the library; the test only checks that it is positive.
        assertTrue(buy.getLong("ts") > 0);
        assertFalse(awaitEvent("skipped").has("scode"));
    }

    @Test
    public void tidWithANegativeIntervalOrNoConfigIsDisabled() throws Exception {
        // 5678003 goes first, so once 5678001's later event has arrived, an upload of disabled_tid
        // would have had its chance.
        track("disabled_tid", 5678003);
        track("enabled_tid", 5678001);
        awaitEvent("enabled_tid");
        assertTrue(received("disabled_tid").isEmpty());
        assertTrue(AthenaAnalytics.isTidEnable(5678001));
        assertFalse(AthenaAnalytics.isTidEnable(5678003));
        // 5678999 has no config at all and must count as disabled too.
        assertFalse(AthenaAnalytics.isTidEnable(5678999));
    }

    @Test
    public void packageNameIsHashedOnlyWhereTheConfigAsks() {
        // The same input must give the same hash, while 5678004's config leaves the name
        // unchanged.
        String hashed = AthenaAnalytics.packageNameHash(5678001, "com.shop");
        assertNotEquals("com.shop", hashed);
        assertEquals(hashed, AthenaAnalytics.packageNameHash(5678001, "com.shop"));
        assertEquals("com.shop", AthenaAnalytics.packageNameHash(5678004, "com.shop"));
    }

    @Test
    public void disablingDropsEventsAndDeletesTheStoredOnes() throws Exception {
        // Uploads are held so that the event stays in the stored file for enable(false) to delete.
        AthenaAnalytics.forbidUpload(true);
        track("before_disable", 5678001);
        await(() -> stored(5678001).contains("before_disable"));
        AthenaAnalytics.enable(false);
        // Disabling removes the whole data dir, not just this tid's file.
        assertFalse(new File(StorageHelper.getDataDir()).exists());
        track("after_disable", 5678001);
        // after_disable was tracked while disabled and must not be kept for later.
        AthenaAnalytics.enable(true);
        AthenaAnalytics.forbidUpload(false);
        track("enabled_again", 5678001);
        awaitEvent("enabled_again");
        // enabled_again arriving shows that uploads work again, so these empty results mean both
        // events were dropped.
        assertTrue(received("before_disable").isEmpty());
        assertTrue(received("after_disable").isEmpty());
    }

    @Test
    public void sessionStartsWithItsBundleAndRestartsAfterTheTimeout() throws Exception {
        // Debug is on only so the "new session is" log line can be checked.
        AthenaAnalytics.setDebug(true);
        AthenaAnalytics.supportSession(true);
        Bundle bundle = new Bundle();
        bundle.putString("from", "push");
        // The session event that follows must carry the bundle's extras, here from=push.
        AthenaAnalytics.changeSession(5678001, bundle);
        JSONObject first = awaitEvent("session");
        assertEquals("push", first.getString("from"));
        String firstSid = first.getString("sid");
        assertTrue(ShadowLog.getLogsForTag("Athena").stream()
                .anyMatch(log -> log.msg.equals("new session is " + firstSid)));
        AthenaAnalytics.setDebug(false);

        // Backdates the last track time by the session timeout plus 1 ms, so the next track finds
        // the session expired and a second session event follows.
        GlobalConfig.setLastTrackTime(System.currentTimeMillis() - GlobalConfig.getSessionTimeout() - 1);
        track("after_timeout", 5678001);
        await(() -> received("session").size() == 2);
        String sid = received("session").get(1).getString("sid");
        assertNotEquals(firstSid, sid);
        // The event that triggered the new session must carry the new sid.
        assertEquals(sid, awaitEvent("after_timeout").getString("sid"));
    }

    @Test
    public void stepCallbackHearsEachEventHandedToTheUploader() throws Exception {
        List<String> steps = new CopyOnWriteArrayList<>();
        // Set through 5678001's instance, yet the wait below expects it to hear 5678004's event,
        // recorded as tid:code.
        AthenaAnalytics.getInstance(5678001).setStepCallback((tid, code, msg) -> steps.add(tid + ":" + code));
        track("stepped", 5678004);
        await(() -> steps.contains("5678004:102"));
        awaitEvent("stepped");
    }
}
