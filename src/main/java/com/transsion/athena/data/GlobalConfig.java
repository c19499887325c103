/*
 * Holds static settings and state for the whole process. The entry point sets the channel, session
 * fields and callbacks. ConfigManager sets the scode and configReady. TrackUploader reads the
 * enable, upload, cache and server settings on each flush. There is no locking: each getter
 * returns whatever static value is current.
 */
package com.transsion.athena.data;

import android.os.Bundle;

import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.TidConfigBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings shared by the entry point, the worker and the uploader.
 */
public class GlobalConfig {
    public static String configT;
    public static String configO;
    public static String configC;
    public static String configG;
    public static String configU;
    public static String configFd;
    public static String dataFolder;
    public static String configFc;
    public static String configIv;
    public static byte[] configW;

    public static boolean debug = false;
    public static boolean enabled = true;
    /**
     * ConfigManager.apply sets this once a saved or fetched config has been applied; until then
     * the uploader sends nothing, and the tests wait on it.
     */
    public static volatile boolean configReady = false;
    /**
     * 5 MiB: the byte limit for one tid's stored file, counting one byte per line separator. The
     * oldest lines are dropped first to stay under it.
     */
    public static long maxCacheSize = 5L * 1024 * 1024;
    /**
     * The most lines one tid's file keeps; store drops the oldest lines beyond this.
     */
    public static int maxCacheCount = 1000;
    /**
     * The back end's address, e.g. "http://127.0.0.1:8080". Uploads and config fetches wait
     * while it is empty.
     */
    public static String serverUrl;

    /**
     * 30 minutes in milliseconds.
     */
    private static final long SESSION_TIMEOUT = 30 * 60 * 1000L;
    private static final long PAGE_INTERVAL = 1000L;

    private static String channel;
    private static boolean test;
    private static String sessionId;
    private static boolean sessionDisabled;
    private static int sessionTid;
    private static Bundle sessionBundle;
    private static long lastTrackTime;
    private static String dataPath;
    private static boolean forbidUpload;
    /**
     * Tids in this list are uploaded on every flush, whatever their upload interval.
     */
    private static ArrayList<Integer> forceUploadList = new ArrayList<>();
    private static StepCallBack stepCallBack;
    private static String scode;
    private static List<Integer> scodeSkip = new ArrayList<>();
    /**
     * Once true, TrackUploader stops asking the system about connectivity and reuses its cached
     * answer until this is cleared.
     */
    private static volatile boolean networkChecked;
    private static boolean screenOn = true;

    public static String getChannel() {
        return channel;
    }

    public static void setChannel(String cn) {
        channel = cn;
    }

    public static void setTest(boolean isTest) {
        test = isTest;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String id) {
        sessionId = id;
    }

    public static boolean isSessionDisabled() {
        return sessionDisabled;
    }

    public static void setSessionDisabled(boolean disabled) {
        sessionDisabled = disabled;
    }

    public static int getSessionTid() {
        return sessionTid;
    }

    public static void setSessionTid(int tid) {
        sessionTid = tid;
    }

    public static Bundle getSessionBundle() {
        return sessionBundle;
    }

    public static void setSessionBundle(Bundle bundle) {
        sessionBundle = bundle;
    }

    public static long getLastTrackTime() {
        return lastTrackTime;
    }

    public static void setLastTrackTime(long time) {
        lastTrackTime = time;
    }

    public static long getSessionTimeout() {
        return SESSION_TIMEOUT;
    }

    public static long getPageInterval() {
        return PAGE_INTERVAL;
    }

    public static String getDataPath() {
        return dataPath;
    }

    public static void setDataPath(String path) {
        dataPath = path;
    }

    public static void setForbidUpload(boolean forbid) {
        forbidUpload = forbid;
    }

    public static boolean canUpload() {
        return !forbidUpload;
    }

    public static ArrayList<Integer> getForceUploadList() {
        return forceUploadList;
    }

    public static void setForceUploadList(ArrayList<Integer> tidList) {
        // null is replaced by an empty list, so isDue can call contains without checking for null.
        forceUploadList = tidList == null ? new ArrayList<Integer>() : tidList;
    }

    public static StepCallBack getStepCallBack() {
        // With no callback set, each call returns a new callback that does nothing, so callers can
        // always call step.
        if (stepCallBack == null) {
            return new StepCallBack() {
                @Override
                public void step(int tid, int code, String msg) {
                }
            };
        }
        return stepCallBack;
    }

    public static void setStepCallBack(StepCallBack callBack) {
        stepCallBack = callBack;
    }

    public static String getScode() {
        return scode;
    }

    /**
     * The skip list is stored as given; ConfigManager passes its own list here.
     */
    public static void setScode(String code, List<Integer> skip) {
        scode = code;
        scodeSkip = skip;
    }

    public static boolean isScodeDisabled() {
        return scode == null || scode.isEmpty();
    }

    public static boolean isScodeSkipped(int tid) {
        // Checks membership in the list from the last setScode call, which ConfigManager fills
        // from the config's scodeSkip array, e.g. [5678004] in the tests.
        return scodeSkip.contains(tid);
    }

    public static boolean isNetworkChecked() {
        return networkChecked;
    }

    public static void setNetworkChecked(boolean checked) {
        networkChecked = checked;
    }

    public static void setScreenOn(boolean on) {
        screenOn = on;
    }

    public static boolean isTidAllowed(long tid) {
        // A tid is allowed only if the config lists it with an upload interval of 0 or more. An
        // unlisted tid, or one with -1, is not allowed, so before any config arrives no tid is.
        TidConfigBean config = AppConfig.getInstance().findConfigByTid((int) tid);
        return config != null && config.getTidConfig().getUploadInterval() >= 0;
    }
}
