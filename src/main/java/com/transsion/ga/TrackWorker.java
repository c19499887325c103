/*
 * Worker singleton that runs all event handling on one dedicated HandlerThread, keyed by message
 * code. 303 sets up at construction, 302 handles one enqueued Track, 298 is the delayed batch
 * flush, and 300 refreshes storage, flushes and syncs. 304 and 305 apply config strings carried in
 * msg.obj. The first event after a flush schedules a 298 flushIntervalMs later, and events
 * arriving before it fires are only added to the uploader. Each handled event also calls
 * syncIfReady to request missing or due configs.
 */
package com.transsion.ga;

import athena.lib.common.data.StorageHelper;
import athena.lib.common.data.SyncTimer;
import athena.lib.common.util.AthenaUtil;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.transsion.athena.data.GlobalConfig;
import com.transsion.athena.data.TidRegistry;
import com.transsion.athena.data.upload.TrackUploader;
import com.transsion.athena.entry.Track;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.ConfigManager;
import com.transsion.core.CoreUtil;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
public class TrackWorker implements Handler.Callback {
    private static final Object lock = new Object();
    private static TrackWorker instance;

    private Handler handler;
    /**
     * Set for the duration of handleMessage on the worker thread and read by isIdle from other
     * threads.
     */
    private boolean handling = false; // 耗时工作正在进行中
    /**
     * True from scheduling a 298 flush until it runs, so later events join the same batch.
     */
    private boolean flushScheduled = false; // 提交正在进行中
    private int flushIntervalMs = 1000;
    private TrackUploader uploader;

    private SyncTimer timer = null;
    /**
     * Counts tracks enqueued but not yet handled; atomic because enqueue runs on caller threads.
     */
    private final AtomicInteger queueSize = new AtomicInteger();

    private TrackWorker() {
        HandlerThread handlerThread = new HandlerThread("Athena Worker");
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        timer = new SyncTimer(handler);
        // Setup is the first message, so it runs before any event posted normally.
        handler.sendEmptyMessage(303);
    }

    public static TrackWorker getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new TrackWorker();
            }
        }
        return instance;
    }


    /**
     * Counts handled events for logging only.
     */
    private static int count = 0;

    private void syncIfReady() {

        if (!GlobalConfig.enabled) {
            return;
        }

        if (!AthenaUtil.isNetworkAvailable(CoreUtil.getContext())) {
            return;
        }

        if (uploader == null) {
            return;
        }

        // Policy 1 or 2 fetches all configs unless the timer is waiting. Any other policy fetches
        // the config of only the first registered tid that has none, one tid per call.
        int policy = ConfigManager.getInstance().getSyncPolicy();
        boolean needSync = (policy == 1 || policy == 2);
        if (!needSync) {
            Iterator<Integer> iterator = TidRegistry.getTids().iterator();
            while (iterator.hasNext()) {
                Integer tid = iterator.next();
                if (AppConfig.getInstance().findConfigByAppId(tid) == null) {
                    // 新接入的 appId，请求其配置信息
                    uploader.fetchConfig(tid);
                    break;
                }
            }
        } else {
            if (timer != null) {
                if (!timer.isWaiting()) {
                    uploader.fetchConfigs();
                }
            }
        }
    }

    /**
     * Add an event to the execute queue.
     */
    void enqueue(Track data) {
        // Once 5000 tracks are waiting, further events are dropped without notice.
        if (queueSize.get() < 5000) {
            queueSize.incrementAndGet();
            Message msg = handler.obtainMessage();
            msg.what = 302;
            msg.obj = data;
            // Once setup has created the uploader, each event goes to the front of the queue, so
            // waiting events are handled newest first and ahead of pending flushes. Before that,
            // events queue behind setup.
            if (uploader == null) {
                handler.sendMessage(msg);
            } else {
                handler.sendMessageAtFrontOfQueue(msg);
            }
        }
    }

    /**
     * Flush the message to file.
     */
    void scheduleFlush() {
        // Removing the earlier 300 first makes repeated calls collapse into one flush,
        // flushIntervalMs after the last call.
        handler.removeMessages(300);
        Message msg = handler.obtainMessage();
        msg.what = 300;
        handler.sendMessageDelayed(msg, flushIntervalMs);
    }


    @Override
    public boolean handleMessage(Message msg) {
        handling = true;
        switch (msg.what) {
            case 303:
                CoreUtil.setDebug(GlobalConfig.debug);
                CoreUtil.setLogForceOpen(GlobalConfig.debug);
                AthenaUtil.LOG.i("Athena SDK Version is 1.2.19.14.1");

                String v = "63D4BEBEBC6ABCA4BC7A6BB16A796B6AB06B767D72726A6C65B07B6F71BCB2D4BEBEBC6FBCA4BC7A6BB06B767D72726A6C65B07B6F71BCB2D4BEBEBC7BBCA4BCAF726F777B6F7078AF68ACAF696E726F7D7A7B6F7078BCB2D4BEBEBC77BCA4BCAF726F777B6F7078AF68ADAF6B797B6C796ABCB2D4BEBEBC69BCA4BCAF7D6A7679707DAF7B76797B736E6F75706AAF68ADAF696E726F7D7ABCB2D4BEBEBC787BBCA4BC68AEAC7BBCB2D4BEBEBC787ABCA4BC68AEAC7ABCB2D4BEBEBC7879BCA4BC68AEAC79BCB2D4BEBEBC7568BCA4BC7D7C7B7A79787776757473AD71706F6EBCB2D4BEBEBC67BCA4BCABA7ADA899A99B9CAD9CA5A6AC9BAEABA9AEADAB99A9ACADA8A79D9D98A9AA9DBCD461";
                // Parses the hex string two characters at a time into 269 bytes. Each byte is then
                // replaced by 0xDE minus its value, and the result is read as a String.
                byte[] vdata = new byte[269];
                for (int pi = 0; pi < vdata.length; pi++) {
                    vdata[pi] = (byte) (Integer.parseInt(v.substring(pi * 2, pi * 2 + 1), 16) * 16 + Integer.parseInt(v.substring(pi * 2 + 1, pi * 2 + 2), 16));
                }
                for (int i = 0; i < vdata.length; i++) {
                    vdata[i] = (byte) (0xDE - (char) vdata[i]);
                }

                v = new String(vdata);

                // Any parse or missing-key failure is ignored, leaving the remaining GlobalConfig
                // fields unchanged, and setup still creates the uploader.
                try {
                    if (!TextUtils.isEmpty(v)) {
                        JSONObject jsonObject = new JSONObject(v);
                        GlobalConfig.configT = jsonObject.getString("t");
                        GlobalConfig.configO = jsonObject.getString("o");
                        GlobalConfig.configC = jsonObject.getString("c");
                        GlobalConfig.configG = jsonObject.getString("g");
                        GlobalConfig.configU = jsonObject.getString("u");
                        GlobalConfig.configFd = jsonObject.getString("fd");
                        GlobalConfig.dataFolder = jsonObject.getString("fe");
                        GlobalConfig.configFc = jsonObject.getString("fc");
                        GlobalConfig.configIv = jsonObject.getString("iv");
                        // Stored as bytes in the platform default charset.
                        GlobalConfig.configW = jsonObject.getString("w").getBytes();
                    }
                } catch (Exception err) {

                }

                // Creating the uploader here switches enqueue to front-of-queue posting from now
                // on.
                uploader = new TrackUploader();
                // 获取服务器配置信息
                syncIfReady();
                break;
            case 302:
                syncIfReady();
                Track data = (Track) msg.obj;
                // Logged before incrementing, so the 1st, 101st, 201st event and so on are logged.
                if (count % 100 == 0) {
                    AthenaUtil.LOG.i("----Count = " + count);
                }
                count++;
                GlobalConfig.getStepCallBack().step(data.getTid(), 102, "tid:" + data.getTid());
                uploader.add(data);
                // Decremented only after the track is in the uploader, so the 5000 cap covers
                // tracks still waiting in the handler.
                queueSize.decrementAndGet();
                if (!flushScheduled) {
                    // An interval of zero or less flushes on every event and never sets
                    // flushScheduled.
                    if (flushIntervalMs > 0) {
                        handler.removeMessages(298);
                        Message msg2 = handler.obtainMessage();
                        msg2.what = 298;
                        handler.sendMessageDelayed(msg2, flushIntervalMs);
                        flushScheduled = true;
                    } else {
                        uploader.flush(-1);
                    }
                }
                break;
            case 298:
                uploader.flush(-1);
                // Clearing the flag lets the next event start a new batch.
                flushScheduled = false;

                break;
            case 300:
                StorageHelper.refresh();
                uploader.flush(-1);
                syncIfReady();
                break;
            case 304:
                String configStr = (String) msg.obj;
                AthenaUtil.LOG.i("get Push Json:" +configStr);
                AthenaUtil.LOG.json(configStr);
                if(!TextUtils.isEmpty(configStr)){
                    AppConfig.getInstance().setServerData(configStr);
                }
                break;
            case 305:
                String configsStr = (String) msg.obj;
                AthenaUtil.LOG.json(configsStr);
                if (!TextUtils.isEmpty(configsStr)) {
                    // The sync time is recorded before the configs are stored.
                    ConfigManager.getInstance().setSyncTime(System.currentTimeMillis());
                    ConfigManager.getInstance().setServerConfig(configsStr);

                }
                break;
        }
        handling = false;
        // Returning false lets the Handler's own handleMessage run too, which for a plain Handler
        // does nothing.
        return false;
    }

    void setFlushInterval(int interval) {
        this.flushIntervalMs = interval;
    }

    /**
     * A snapshot read without locking; the worker may start a message right after it returns true.
     */
    public boolean isIdle() {
        return !handling;
    }

    public SyncTimer getTimer() {
        return timer;
    }
}
