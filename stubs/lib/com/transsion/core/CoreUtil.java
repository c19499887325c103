// Stand-in for the maker's core library, which no registry serves: keeps the app context and the
// log switches.
package com.transsion.core;

import android.content.Context;

public class CoreUtil {
    private static Context context;
    private static boolean debug;
    private static boolean logForceOpen;

    public static void init(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isInit() {
        return context != null;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setLogForceOpen(boolean open) {
        logForceOpen = open;
    }

    public static boolean isLogForceOpen() {
        return logForceOpen;
    }
}
