/*
 * Runs the library end to end under Robolectric against a local BackEndServer, using a policy 0
 * config with two tids. It sets up page views on one tid, drives an activity through start and
 * stop, and tracks one event on each tid. It then prints each config the listener hears and each
 * batch the server accepted. Nothing is asserted; the printed output is the result. The main
 * looper stays on Robolectric's clock while the library's own threads do not, so idle moves both
 * on together.
 */
package com.transsion.ga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.transsion.athena.data.GlobalConfig;
import com.transsion.athena.data.TrackData;
import com.transsion.athena.entry.config.TidConfigBean;

import backend.BackEndServer;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host app: starts the back-end stand-in, calls the library as an app would and prints
 * what the back end received.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    public static class MainActivity extends Activity {
    }

    @Test
    public void run() throws Exception {
        BackEndServer server = new BackEndServer("{\"policy\":0,\"syncInterval\":60000,"
                + "\"tids\":[{\"tid\":1234001,\"uploadInterval\":0,\"pkgHash\":true},"
                + "{\"tid\":1234002,\"uploadInterval\":0}]}");
        // Set before init, so that the config fetch that init starts goes to the local server.
        GlobalConfig.serverUrl = server.getUrl();
        Application app = RuntimeEnvironment.getApplication();
        // With the network down, events wait on file instead (see ConnectivityTest).
        AthenaTestCase.setNetwork(app, true);
        AthenaAnalytics.setConfigListener(new AthenaAnalytics.ConfigListener() {
            @Override
            public void onSyncSuccess(List<TidConfigBean> configs) {
                for (TidConfigBean config : configs) {
                    System.out.println("config fetched: tid " + config.getTid() + ", upload interval "
                            + config.getTidConfig().getUploadInterval());
                }
            }
        });

        // 1234 is the app id. The server answers /config?tid=1234 with both 12340xx tids, because
        // both start with 1234.
        AthenaAnalytics.init(app, "example", 1234, true);
        // Page events from the activity below go to tid 1234001.
        AthenaAnalytics.setPVTid(1234001);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // idle(2) lets the config fetch and the activity's page events be handled before the
        // activity stops.
        idle(2);
        activity.stop();
        // Each event goes through its own tid's instance and names that tid again in the call.
        AthenaAnalytics.getInstance(1234001).track("buy", new TrackData().add("item", "book").add("price", "12"), 1234001);
        AthenaAnalytics.getInstance(1234002).track("share", new TrackData().add("to", "friend"), 1234002);
        // Ten seconds, taken as 20 steps of 500 ms, leaves room for both uploads to reach the
        // server.
        idle(10);

        // Each entry is one accepted POST to /upload, holding one tid and its events.
        for (JSONObject upload : server.getUploads()) {
            System.out.println("tid " + upload.getInt("tid") + " uploaded:");
            for (int i = 0; i < upload.getJSONArray("events").length(); i++) {
                System.out.println("  " + upload.getJSONArray("events").getJSONObject(i));
            }
        }
        server.stop();
    }

    /** Moves the fake clock on, with as much real time for the library, which runs on the real clock. */
    private static void idle(int seconds) throws InterruptedException {
        // seconds * 2 rounds of 500 ms each; idle(2), for example, gives 4 rounds, or 2 s of both
        // real and looper time.
        for (int i = 0; i < seconds * 2; i++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }
}
