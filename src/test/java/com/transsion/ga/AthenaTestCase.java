/*
 * Base class for the SDK's Robolectric tests. It starts a local back end that serves a fixed
 * config, points the SDK at it, fakes a Wi-Fi connection and initializes the SDK for app id 5678.
 * Its helpers track events, read what the back end received or what a tid's file holds, and poll
 * for a condition while advancing the main looper's fake clock. The static server field also makes
 * sure start runs only once per JVM.
 */
package com.transsion.ga;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.transsion.athena.data.GlobalConfig;
import athena.lib.common.data.StorageHelper;

import backend.BackEndServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Each test class runs in a JVM of its own (surefire reuseForks=false), so each starts the SDK
 * afresh; the tests of one class share that start. Robolectric clears the worker's queue after
 * each test, so a test that tracks waits for its last flush.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AthenaTestCase {
    /**
     * Five tids of app 5678, one per case: 5678001 uploads at every flush and hashes package
     * names, 5678002 and 5678005 wait an hour between uploads, 5678003 is disabled by its -1
     * interval, and 5678004 is on the scode skip list. With a 60000 sync interval, a second sync
     * within a minute is skipped.
     */
    static final String CONFIG = "{\"policy\":0,\"syncInterval\":60000,\"scode\":\"S1\",\"scodeSkip\":[5678004],"
            + "\"tids\":[{\"tid\":5678001,\"uploadInterval\":0,\"pkgHash\":true},"
            + "{\"tid\":5678002,\"uploadInterval\":3600000},{\"tid\":5678003,\"uploadInterval\":-1},"
            + "{\"tid\":5678004,\"uploadInterval\":0},{\"tid\":5678005,\"uploadInterval\":3600000}]}";
    static BackEndServer server;

    static void start() throws Exception {
        start(CONFIG);
    }

    /** Starts the back end and the SDK for app id 5678 once a JVM, and waits for the config. */
    static void start(String config) throws Exception {
        if (server == null) {
            server = new BackEndServer(config);
            // Set before init, so nothing the SDK does after starting finds the URL empty.
            GlobalConfig.serverUrl = server.getUrl();
            // Faked before init, because the uploader checks connectivity once and reuses that
            // answer.
            setNetwork(RuntimeEnvironment.getApplication(), true);
            AthenaAnalytics.init(RuntimeEnvironment.getApplication(), "", 5678, false);
            // configReady is set when a config is applied, so the tests start with tid configs in
            // place.
            await(() -> GlobalConfig.configReady);
        }
    }

    static void setNetwork(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null clears the active network, which the uploader treats as offline.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    static void track(String name, int tid) {
        AthenaAnalytics.getInstance(tid).track(name, null, tid);
    }

    /** The events of that name that the back end received, each with its upload's "tid". */
    static List<JSONObject> received(String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject upload : server.getUploads()) {
            JSONArray events = upload.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (events.getJSONObject(i).getString("event").equals(name)) {
                    found.add(events.getJSONObject(i).put("tid", upload.getInt("tid")));
                }
            }
        }
        return found;
    }

    static JSONObject awaitEvent(String name) throws Exception {
        await(() -> !received(name).isEmpty());
        // Returns the first matching event in the order received() lists them.
        return received(name).get(0);
    }

    static String stored(int tid) throws Exception {
        File file = storedFile(tid);
        // A missing file reads as an empty string, e.g. after an upload has deleted it.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    static File storedFile(int tid) {
        // The same path TrackUploader.store uses: the tid as the file name in the data folder.
        return new File(StorageHelper.getDataDir(), String.valueOf(tid));
    }

    /** Moves the main looper's fake clock on in steps until the condition holds, 10 s at most. */
    static void await(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 50 ms real sleep plus 500 ms of fake main-looper time: about 10 s of real
        // time and up to 100 s of looper time.
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return;
            }
            // The real sleep gives other threads time to run; idleFor then runs main-looper tasks
            // posted up to 500 ms ahead.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        fail("condition not met in time");
    }
}
