/*
 * Checks start-up from saved state. A config and a device_reported flag are written to the
 * athena_config preferences before init. The saved config must enable the tid without any config
 * request, and no device event may be sent.
 */
package com.transsion.ga;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.transsion.athena.data.GlobalConfig;

import backend.BackEndServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SavedStateTest extends AthenaTestCase {
    @Test
    public void savedConfigIsReadyAtStartAndAReportedDeviceIsNotReportedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are in place before init runs.
        app.getSharedPreferences("athena_config", Context.MODE_PRIVATE).edit()
                .putString("config", CONFIG).putBoolean("device_reported", true).commit();
        // The server's config is empty, so any tid found enabled must come from the saved config.
        server = new BackEndServer("{}");
        GlobalConfig.serverUrl = server.getUrl();
        setNetwork(app, true);
        AthenaAnalytics.init(app, "shop", 5678, false);
        // The wait needs the config ready and also SystemClock uptime past 9000 ms before anything
        // is tracked.
        await(() -> GlobalConfig.configReady && SystemClock.uptimeMillis() > 9000);
        assertTrue(AthenaAnalytics.isTidEnable(5678001));

        track("after_report_time", 5678001);
        awaitEvent("after_report_time");
        assertTrue(received("device").isEmpty());
        // startsWith also covers /configs, so this means no fetch of either kind was made.
        assertTrue(server.getRequests().stream().noneMatch(request -> request.startsWith("/config")));
    }
}
