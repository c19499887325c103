/*
 * Checks what happens to events tracked before the first config. They are held, not dropped; an
 * enabled tid's event reaches the back end once the config arrives; a disabled tid's event is
 * never sent; and the step callback gets nothing while the SDK is disabled. The test builds its
 * own server and init instead of calling start(), so that init can run while the config lock is
 * held.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.transsion.athena.data.GlobalConfig;
import com.transsion.athena.entry.config.ConfigManager;

import backend.BackEndServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BufferTest extends AthenaTestCase {
    @Test
    public void eventsBeforeTheConfigWaitWhileDisabledAndKeepToAllowedTids() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Assigning the shared field lets received() and awaitEvent() read this test's server.
        server = new BackEndServer(CONFIG);
        GlobalConfig.serverUrl = server.getUrl();
        setNetwork(app, true);
        // The worker's setup waits for this lock, so the events are tracked before the config.
        synchronized (ConfigManager.class) {
            AthenaAnalytics.init(app, "shop", 5678, false);
            track("early", 5678001);
            track("early_off", 5678003);
            // Before any config is applied, the tid reports as not enabled and the package name
            // comes back unchanged, even though the config will set pkgHash for 5678001.
            assertFalse(AthenaAnalytics.isTidEnable(5678001));
            assertEquals("com.shop", AthenaAnalytics.packageNameHash(5678001, "com.shop"));
        }
        List<Integer> handed = new CopyOnWriteArrayList<>();
        AthenaAnalytics.getInstance(5678).setStepCallback((tid, code, msg) -> handed.add(tid));
        // Polls until the server's config is applied, now that the lock is released.
        await(() -> GlobalConfig.configReady);

        // With the SDK disabled, nine seconds of main-looper time and an emptied worker queue must
        // still leave the callback unused.
        AthenaAnalytics.enable(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // The worker's looper comes from the Handler its SyncTimer holds; idling it runs every
        // queued task now.
        Looper worker = TrackWorker.getInstance().getTimer().getHandler().getLooper();
        shadowOf(worker).idle();
        assertTrue(handed.isEmpty());

        AthenaAnalytics.enable(true);
        track("late", 5678001);
        // Receiving "early" shows that the event tracked before the config was kept and sent after
        // re-enabling.
        awaitEvent("early");
        // Emptying the worker queue again lets any later upload finish before checking that
        // 5678003's event never arrived.
        shadowOf(worker).idle();
        assertTrue(received("early_off").isEmpty());
    }
}
