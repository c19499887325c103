package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import com.transsion.athena.data.GlobalConfig;

import backend.BackEndServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BufferTest extends AthenaTestCase {
    @Test
    public void eventsBeforeTheConfigWaitForTheEightSecondMark() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new BackEndServer(CONFIG);
        GlobalConfig.serverUrl = server.getUrl();
        setNetwork(app, false);
        AthenaAnalytics.init(app, "shop", 5678, false);
        track("early", 5678001);
        assertFalse(AthenaAnalytics.isTidEnable(5678001));
        assertEquals("com.shop", AthenaAnalytics.packageNameHash(5678001, "com.shop"));

        setNetwork(app, true);
        awaitEvent("early");
        assertTrue(SystemClock.uptimeMillis() >= 8000);
    }
}
