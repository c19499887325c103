/*
 * Wraps the Handler that fetched configs are posted to, and uses ConfigManager's last sync time
 * and interval to decide whether another sync is due yet.
 */
package athena.lib.common.data;

import android.os.Handler;

import com.transsion.athena.entry.config.ConfigManager;

/**
 * Tells the worker whether the last config sync is recent enough to skip the next one.
 */
public class SyncTimer {
    private final Handler handler;

    public SyncTimer(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isWaiting() {
        ConfigManager manager = ConfigManager.getInstance();
        // Example: after a sync at 1000 with interval 60000, this returns true until 61000; with
        // an interval of 0 it returns false.
        return System.currentTimeMillis() - manager.getSyncTime() < manager.getSyncInterval();
    }
}
