/*
 * Checks what init sets up after start. That covers the default channel, no net or position jobs,
 * a code table read from codetable.properties, a first config request for the app id, tid 1026 in
 * the registry, and a registered ConnectionReceiver. It then waits for the device event on tid 2
 * and checks its fields and the reported flag. Last, it moves the main looper on by an hour to get
 * an app_beat on the page-view tid.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.transsion.athena.data.GlobalConfig;
import com.transsion.athena.data.TidRegistry;
import com.transsion.athena.entry.config.ConfigManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AthenaTestCase {
    @Test
    public void initStartsWorkerReceiverTranslatorDeviceReportAndHeartbeat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written to the files dir before start, because the code table is read there at start.
        Files.write(new File(app.getFilesDir(), "codetable.properties").toPath(),
                Collections.singletonList("E01=login"));
        start();
        AthenaAnalytics.sdkInit(app);
        AthenaAnalytics.setPVTid(5678001);

        assertEquals("un set", GlobalConfig.getChannel());
        assertFalse(AthenaAnalytics.isDoNetJob() || AthenaAnalytics.isDoPosJob());
        // E01 maps to login only because of the file written above.
        assertEquals("login", AthenaAnalytics.getTranslator().translate("E01"));
        assertEquals("/config?tid=5678", server.getRequests().get(0));
        assertTrue(TidRegistry.getTids().contains(1026));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof ConnectionReceiver));

        JSONObject device = awaitEvent("device");
        // The device event is sent on tid 2, not on one of the app's tids, and it repeats the
        // default channel.
        assertEquals(2, device.getInt("tid"));
        assertEquals("un set", device.getString("cn"));
        for (String field : new String[] {"mcc", "cl", "aver", "model", "brand"}) {
            assertTrue(field, device.has(field));
        }
        assertTrue(ConfigManager.getInstance().isDeviceReported());

        // An hour of looper time brings the heartbeat, and it is tagged with the tid given to
        // setPVTid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(5678001, awaitEvent("app_beat").getInt("tid"));
    }
}
