/*
 * Collects named analytics events per tid and hands them to a single background TrackWorker for
 * buffering and upload. Most static setters write straight into GlobalConfig. getInstance lazily
 * builds the one instance and registers a broadcast receiver. When a channel was set beforehand,
 * it also posts an hourly heartbeat and an 8-second delayed device report and buffer flush on the
 * main looper. track checks the tid and holds events in pendingEvents until the config is ready.
 * After that it filters by enablement and tid and passes JSON to EventSender, which enqueues
 * Tracks on the worker. setPVTid installs a crash handler and activity lifecycle callbacks that
 * emit launch and page events through the same track path.
 */
package com.transsion.ga;

import athena.lib.common.data.FileHelper;
import athena.lib.common.data.StorageHelper;
import athena.lib.common.util.AthenaUtil;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.transsion.athena.data.GlobalConfig;
import com.transsion.athena.data.StepCallBack;
import com.transsion.athena.data.TidRegistry;
import com.transsion.athena.data.TrackData;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.ConfigManager;
import com.transsion.athena.entry.config.TidConfigBean;
import com.transsion.codetabletranslator.CodeTable;
import com.transsion.core.CoreUtil;
import com.transsion.core.deviceinfo.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
public class AthenaAnalytics {
    /**
     * Guards creation of the single instance and every add to or replay of pendingEvents, so track
     * on any thread cannot change the list while flushPendingEvents iterates it.
     */
    private static final Object lock = new Object();
    /**
     * Both job flags start true; init turns them off, and here they are only read back through
     * their getters.
     */
    private static boolean doPosJob = true;
    private static boolean doNetJob = true;
    private static AthenaAnalytics instance;
    /**
     * Zero means no page-view tid has been set. setPVTid installs its callbacks only while it is
     * zero, and the heartbeat stops at the first tick that finds it zero.
     */
    private static int pvTid = 0;
    private static ConfigListener configListener = null;
    /**
     * Cleared after the first onActivityCreated, so only the first activity created after the
     * callbacks are installed produces app_launch.
     */
    private static boolean firstLaunch = true;
    /**
     * Short name of the page whose exit was last reported, sent as burl with the next page events.
     */
    private static String lastPageUrl = "";

    /**
     * Identity translator until getInstance replaces it with a code-table lookup.
     */
    private static ITranslator translator = new ITranslator() {
        @Override
        public String translate(String content) {
            return content;
        }
    };

    private EventSender sender;
    /**
     * Events tracked before GlobalConfig.configReady, replayed later by flushPendingEvents.
     */
    private ArrayList<PendingEvent> pendingEvents = new ArrayList<>();

    private AthenaAnalytics() {
    }

    /**
     * Init the Athena SDK.
     */
    public static void sdkInit(Context context) {
        // The context must be initialised before getInstance, because getInstance registers a
        // receiver on CoreUtil's context.
        CoreUtil.init(context);
        AthenaAnalytics.getInstance(1026);
    }

    /**
     * Created lazily on the shared TrackWorker singleton, so every sender path feeds the same
     * worker thread.
     */
    private EventSender getSender() {
        if (sender == null) {
            sender = new EventSender(TrackWorker.getInstance());
        }
        return sender;
    }

    public static void init(Context context, String cn, int tid, boolean bDebug) {
        // Checked before the channel is set below, so only a call that finds no channel yet adds
        // the idle handler. After one init the channel is never empty again.
        if (TextUtils.isEmpty(GlobalConfig.getChannel())) {
            if (Looper.myLooper() != null) {
                // The idle handler returns true, so it stays registered and requests an upload
                // each time this thread's queue goes idle once the config is ready.
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        if (GlobalConfig.configReady && instance != null) {
                            if (GlobalConfig.canUpload()) {
                                instance.uploadIfAllowed();
                            }
                        }
                        return true;
                    }
                });
            }
        }

        // An empty channel becomes a fixed placeholder. This keeps the channel non-empty when
        // getInstance runs, which is what enables the heartbeat and delayed report there.
        if (TextUtils.isEmpty(cn)) {
            cn = "un set";
        }
        CoreUtil.init(context);
        GlobalConfig.setChannel(cn);
        GlobalConfig.debug = bDebug;
        TidRegistry.register(tid);
        getInstance(tid);
        // init turns off both job flags and sessions; call the setters afterwards to turn them
        // back on.
        AthenaAnalytics.doNetJob = false;
        AthenaAnalytics.doPosJob = false;
        supportSession(false);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public synchronized static void setPVTid(int tid) {
        if (pvTid == 0) {
            CrashHandler.getInstance().init(CoreUtil.getContext(), tid);
            ((Application) CoreUtil.getContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                // Shared by start and stop. A page event is sent only if more than the page
                // interval passed since the previous start or stop, and the time is updated either
                // way, so rapid transitions send nothing.
                long lastEventTime = 0,currentEventTime = 0;
                @Override
                public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
                    if (firstLaunch) {
                        // The part after the last dot is kept, e.g. ".ui.MainActivity" becomes
                        // "MainActivity". With no dot, lastIndexOf gives -1 and the whole name is
                        // kept.
                        String url = activity.getComponentName().getShortClassName();//eg: com.android.launcher2.Launcher
                        int idx = url.lastIndexOf('.');
                        url = url.substring(idx + 1);
                        final TrackData trackData = new TrackData().add("purl", url);
                        AthenaAnalytics.getInstance(pvTid).track("app_launch", trackData, pvTid);
                        AthenaUtil.LOG.i("onActivityCreated");
                    }
                    firstLaunch = false;
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    currentEventTime = System.currentTimeMillis();
                    if (currentEventTime - lastEventTime > GlobalConfig.getPageInterval()) {
                        String url = activity.getComponentName().getShortClassName();//eg: com.android.launcher2.Launcher
                        int idx = url.lastIndexOf('.');
                        url = url.substring(idx + 1);
                        final TrackData trackData = new TrackData()
                                .add("purl", url)
                                .add("burl", lastPageUrl);
                        AthenaAnalytics.getInstance(pvTid).track("page_enter", trackData, pvTid);
                    }
                   lastEventTime = System.currentTimeMillis();
                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {
                    currentEventTime = System.currentTimeMillis();

                    if (currentEventTime - lastEventTime > GlobalConfig.getPageInterval()) {
                        String url = activity.getComponentName().getShortClassName();//eg: com.android.launcher2.Launcher
                        int idx = url.lastIndexOf('.');
                        url = url.substring(idx + 1);
                        final TrackData trackData = new TrackData()
                                .add("purl", url)
                                .add("burl", lastPageUrl);
                        AthenaAnalytics.getInstance(pvTid).track("page_exit", trackData, pvTid);
                        // lastPageUrl advances only when an exit event is actually sent, so
                        // suppressed exits leave the previous page as burl.
                        if (!url.equals(lastPageUrl)) {
                            lastPageUrl = url;
                        }
                    }
                    lastEventTime = System.currentTimeMillis();
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });
        }
        pvTid = tid;

    }

    public static void setDebug(boolean bDebug) {
        CoreUtil.setDebug(bDebug);
        CoreUtil.setLogForceOpen(bDebug);
    }

    /**
     * Set the Channel Number.
     */
    public static void setChannel(final String cn) {
        GlobalConfig.setChannel(cn);
    }


    public static void setTest(boolean test) {
        GlobalConfig.setTest(test);
        CodeTable.setTest(test);
    }

    /**
     * Get the instance of Athena SDK.
     */
    public static AthenaAnalytics getInstance(int tid) {
        // The tid needs at least four characters in decimal: 999 gives "999" and throws, while
        // 1000 passes. This also guards the four-character substring taken in track.
        if (String.valueOf(tid).length() < 4) {
            throw new IllegalArgumentException("Length of appId must be large than 4");
        }

        // Runs on every call, not just the first, so each tid passed here becomes registered for
        // track.
        TidRegistry.register(tid);

        synchronized (lock) {
            if (instance == null) {
                instance = new AthenaAnalytics();
                instance.getSender();

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

                ConnectionReceiver receiver = new ConnectionReceiver();
                CoreUtil.getContext().registerReceiver(receiver, intentFilter);

                // The heartbeat and delayed report are set up only if a channel existed before the
                // first getInstance. A bare sdkInit therefore gets neither.
                if (!TextUtils.isEmpty(GlobalConfig.getChannel())) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    heartbeat = new Runnable() {
                        @Override
                        public void run() {
                            if (pvTid != 0) {
                                // 心跳检测事件
                                AthenaAnalytics.getInstance(pvTid).track("app_beat", null, pvTid);
                                // Re-posts itself every hour while pvTid is non-zero.
                                // Once pvTid is 0 at a tick, the chain stops and is never
                                // restarted.
                                handler.postDelayed(heartbeat, DateUtils.HOUR_IN_MILLIS);
                            }
                        }
                    };
                    // The first beat fires an hour after setup, not immediately.
                    handler.postDelayed(heartbeat, DateUtils.HOUR_IN_MILLIS);


                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Report the device info once the tid configs are known
                            if (isSdkEnabled()) {
                                ConfigManager configManager = ConfigManager.getInstance();
                                List<TidConfigBean> list = configManager.tidConfigs;
                                if (list != null && list.size() != 0) {
                                    // The device payload is built only when it is not already both
                                    // saved and reported. It is sent under tid 2, and the reported
                                    // flag is set once it is handed to the sender.
                                    if (configManager.isDeviceInfoSaved() && configManager.isDeviceReported()) {

                                    } else {
                                        try {
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("mcc", RegionUtil.getMcc());
                                            jsonObject.put("cl", RegionUtil.getLanguage());
                                            jsonObject.put("cn", GlobalConfig.getChannel());
                                            jsonObject.put("aver", Build.VERSION.RELEASE);
                                            jsonObject.put("model", Build.MODEL);
                                            jsonObject.put("brand", Build.BRAND);
                                            jsonObject.put("aid", DeviceInfo.getAndroidID());
                                            // iid is added only when an IMEI value is available;
                                            // otherwise the key is absent.
                                            if (!TextUtils.isEmpty(DeviceInfo.getIMEI())) {
                                                jsonObject.put("iid", DeviceInfo.getIMEI());
                                            }

                                            instance.getSender().send("device", jsonObject, 2);
                                            configManager.setDeviceReported(true);
                                        } catch (JSONException e) {
                                            // ignore forever
                                        }
                                    }
                                }
                            }
                            // Buffered events wait while the SDK is disabled; the next event tracked
                            // once it is enabled sends them. Without the configs they are sent, which
                            // starts the first config sync.
                            if (GlobalConfig.enabled) {
                                instance.flushPendingEvents();
                            }

                        }
                    }, 8000);

                }

                // Runs once, at the first getInstance. It overwrites any translator installed
                // earlier through setTranslator.
                final CodeTable codeTable = new CodeTable(CoreUtil.getContext());
                codeTable.init();
                translator = new ITranslator() {
                    @Override
                    public String translate(String content) {
                        return codeTable.getCodeValue(content);
                    }
                };
            }
        }
        return instance;
    }

    /**
     * Static so that the runnable can re-post itself by reference.
     */
    private static Runnable heartbeat;

    public static void setMaxCacheSize(long maxCacheSize) {
        GlobalConfig.maxCacheSize = maxCacheSize;
    }

    public final void destroy() {
    }


    /**
     * Is this athena tid is enable.
     *
     * @return <p color="red">true</p> if the tid enable.
     * <p color="red">false</p> if the tid disable.
     */
    public static boolean isTidEnable(int athenaTid) {
        // Returns false until the config is ready or when no tid configs exist. It returns true
        // only for a tid whose config has an upload interval of zero or more, e.g. -1 yields
        // false.
        if (!GlobalConfig.configReady) {
            return false;
        }

        List<TidConfigBean> configList = ConfigManager.getInstance().tidConfigs;
        if (configList != null && configList.size() != 0) {
            TidConfigBean tidConfig = AppConfig.getInstance().findConfigByTid(athenaTid);
            if (tidConfig != null && tidConfig.getTidConfig().getUploadInterval() >= 0) {
                return true;
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Send the events that were queued before the config was ready.
     */
    private void flushPendingEvents() {
        // Replays buffered events in arrival order with their own tids, skipping null entries. Once
        // the config is ready, events of tids that it does not allow are dropped. A null TrackData
        // is sent as an empty object.
        if (pendingEvents.size() > 0) {
            // Checking size outside the lock lets the common empty case skip locking.
            synchronized (lock) {
                for (PendingEvent pendingEvent : pendingEvents) {
                    if (pendingEvent == null || GlobalConfig.configReady
                            && !GlobalConfig.isTidAllowed(pendingEvent.tid)) {
                        continue;
                    }

                    if (pendingEvent.data != null) {
                        getSender().send(pendingEvent.name, pendingEvent.data.getJsonObject(), pendingEvent.tid);
                    } else {
                        getSender().send(pendingEvent.name, new JSONObject(), pendingEvent.tid);
                    }
                }

                pendingEvents.clear();
            }
        }
    }

    /**
     * Schedules the worker's delayed flush message; repeated calls coalesce because scheduleFlush
     * removes the earlier one first.
     */
    private void uploadIfAllowed() {
        if (!isSdkEnabled()) {
            return;
        }
        if (getSender() != null && getSender().getWorker() != null) {
            getSender().getWorker().scheduleFlush();
        }
    }

    public static void submitAll() {
        // Does nothing before the first getInstance.
        if (instance != null) {
            instance.uploadIfAllowed();
        }
    }

    /**
     * Start a new session.
     *
     * @param appId The appId of the session.
     * @param bundle The data of the session event.
     */
    public static void changeSession(int appId, Bundle bundle) {
        if (!GlobalConfig.isTidAllowed(appId)) {
            return;
        }

        if (!isSdkEnabled()) {
            return;
        }

        // A new id is set before the session event is tracked, so that event already carries the
        // new session.
        String sID = AthenaUtil.newSessionId();
        GlobalConfig.setSessionId(sID);
        AthenaUtil.LOG.i("new session is " + sID);
        AthenaUtil.LOG.i("changeSession:" + GlobalConfig.getSessionTimeout());

        TrackData data = new TrackData(bundle);
        // The nested track does not renew the session again, because the caller in track has just
        // updated the last track time, so the timeout check fails.
        getInstance(appId).track("session", data, appId);

        // Tid and bundle are stored so track can start a new session with them after a timeout.
        GlobalConfig.setSessionTid(appId);
        GlobalConfig.setSessionBundle(bundle);
    }

    public static void enable(boolean enable) {
        GlobalConfig.enabled = enable;
        if (!enable) {
            // Disabling deletes the SDK data directory and the dataFolder under app files. Events
            // cached on disk are lost; pending in-memory events stay.
            FileHelper.delete(StorageHelper.getDataDir());
            FileHelper.delete(CoreUtil.getContext().getFilesDir() + File.separator + GlobalConfig.dataFolder + File.separator);
        }
    }

    /**
     * Set the customized data function directory.
     */
    public static void setDataPath(String dataPath) {
        GlobalConfig.setDataPath(dataPath);
    }

    public static void forbidUpload(boolean isForbid) {
        GlobalConfig.setForbidUpload(isForbid);
    }

    public static String packageNameHash(int tid, String packageName) {
        // The name is returned unhashed until the SDK is both enabled and config-ready.
        if (!isSdkEnabled()) {
            return packageName;
        }

        if (AppConfig.getInstance().isPkgNameNeedHash(tid)) {
            return AthenaUtil.hash(packageName);
        }

        return packageName;
    }

    public static void setForceUploadList(ArrayList<Integer> tidList) {
        GlobalConfig.setForceUploadList(tidList);
    }


    public static void supportSession(boolean isNeed) {
        if (isNeed) {
            // A new session id is created only when enabling; disabling keeps the old id but flags
            // sessions off.
            GlobalConfig.setSessionId(AthenaUtil.newSessionId());
        }
        GlobalConfig.setSessionDisabled(!isNeed);
    }

    private static boolean isSdkEnabled() {
        return GlobalConfig.enabled && GlobalConfig.configReady;
    }

    /**
     * Specifies the max number of events to cache.
     */
    public static void setMaxCacheCount(int count) {
        // Values above 1000 are capped, e.g. 5000 becomes 1000. There is no lower bound, so zero
        // or negative values pass through.
        if (count > 1000) {
            count = 1000;
        }
        GlobalConfig.maxCacheCount = count;
    }

    /**
     * Send the event to the system.
     *
     * @param name  the event name.
     * @param data  the custom data.
     * @param tid   the tid of the event.
     */
    public final void track(String name, TrackData data, int tid) {
        // Only the first four characters of the tid's decimal form are checked, e.g. 12345678
        // checks "1234". A tid with fewer than four characters throws
        // StringIndexOutOfBoundsException from substring.
        if (TidRegistry.isRegistered(String.valueOf(tid).substring(0,
                4))) {
            if (TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("event name is null.");
            }

            // Before the config is ready, events are buffered whatever the enabled flag says, and
            // nothing is sent yet.
            if (!GlobalConfig.configReady) {
                synchronized (lock) {
                    PendingEvent pendingEvent = new PendingEvent(name, data, tid);
                    pendingEvents.add(pendingEvent);
                }
                return;
            }

            if (!isSdkEnabled()) {
                return;
            }

            if (!GlobalConfig.isTidAllowed(tid)) {
                return;
            }

            if (!CoreUtil.isInit()) {
                return;
            }

            // A session is renewed only when a session bundle exists and the gap since the last
            // track exceeds the timeout. The time is updated before changeSession so that its
            // nested track sees no gap.
            if (GlobalConfig.getSessionBundle() != null
                    && System.currentTimeMillis() - GlobalConfig.getLastTrackTime()
                    > GlobalConfig.getSessionTimeout()) {
                GlobalConfig.setLastTrackTime(System.currentTimeMillis());
                AthenaUtil.LOG.i("changeSession:" + GlobalConfig.getSessionTimeout());
                changeSession(GlobalConfig.getSessionTid(), GlobalConfig.getSessionBundle());
            } else {
                GlobalConfig.setLastTrackTime(System.currentTimeMillis());
            }

            // Null data becomes an empty JSON object; EventSender then adds ts and event to it.
            if (data != null) {
                getSender().send(name, data.getJsonObject(), tid);
            } else {
                getSender().send(name, new JSONObject(), tid);
            }

            // 发送待处理事件
            flushPendingEvents();
        } else {
            throw new IllegalArgumentException("the appId is not belong the app");
        }
    }

    /**
     * Set the delay time to send write the events to file.
     */
    public void setDelayTime(int delay) {
        // The delay becomes the worker's flush interval; zero or less makes the worker flush after
        // every event.
        getSender().setDelay(delay);
    }

    /**
     * Set the {@link StepCallBack} to {@link GlobalConfig}.
     */
    public void setStepCallback(StepCallBack stepCallback) {
        GlobalConfig.setStepCallBack(stepCallback);
    }


    /**
     * Return the value of the instance's sender worker's state.
     */
    public boolean isFree() {
        // Reports whether the worker is currently inside handleMessage; reading sender directly
        // assumes getInstance already created it.
        return sender.getWorker().isIdle();
    }


    public static void setTranslator(ITranslator translator) {
        AthenaAnalytics.translator = translator;
    }

    public static ITranslator getTranslator() {
        return translator;
    }

    /**
     * Stored by setConfigListener and returned by getConfigListener.
     */
    public interface ConfigListener {
        void onSyncSuccess(List<TidConfigBean> tidConfigBeanList);
    }

    public static void setDoPosJob(boolean doPosJob) {
        AthenaAnalytics.doPosJob = doPosJob;
    }

    public static boolean isDoPosJob() {
        return doPosJob;
    }

    public static void setDoNetJob(boolean doNetJob) {
        AthenaAnalytics.doNetJob = doNetJob;
    }

    public static boolean isDoNetJob() {
        return doNetJob;
    }

    public static void setConfigListener(ConfigListener listener) {
        configListener = listener;
    }

    public static ConfigListener getConfigListener() {
        return configListener;
    }

    public interface ITranslator {
        String translate(String content);
    }
}
