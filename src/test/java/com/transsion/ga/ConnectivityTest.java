/*
 * Checks that an event tracked while the network is reported down is stored on file and not sent,
 * and that a connectivity broadcast after the network returns uploads it.
 */
package com.transsion.ga;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.transsion.core.CoreUtil;

import org.junit.Test;

public class ConnectivityTest extends AthenaTestCase {
    @Test
    public void connectivityBroadcastUploadsWhatWaitedForTheNetwork() throws Exception {
        start();
        setNetwork(CoreUtil.getContext(), false);
        CoreUtil.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        track("offline", 5678001);
        await(() -> storedFile(5678001).exists());
        // Leaves time for an upload sent by mistake to arrive, so the empty check below means
        // something.
        Thread.sleep(500);
        assertTrue(received("offline").isEmpty());

        setNetwork(CoreUtil.getContext(), true);
        CoreUtil.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitEvent("offline");
    }
}
