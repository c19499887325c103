/*
 * Singleton that parses a config JSON into TidConfigBean objects and sync settings, then saves the
 * result to SharedPreferences. Every path goes through apply: a fetch replaces the tid list, a
 * pushed app config merges into it, and the first getInstance replays the saved copy. Each apply
 * also sets the scode in GlobalConfig, sets configReady and notifies the registered config
 * listener.
 */
package com.transsion.athena.entry.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.transsion.athena.data.GlobalConfig;
import com.transsion.core.CoreUtil;
import com.transsion.ga.AthenaAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the back end's config: the tid configs, the sync policy and interval, and the scode. The
 * last applied config is kept in SharedPreferences and loaded again by the first getInstance().
 */
public class ConfigManager {
    private static final String PREFS = "athena_config";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_DEVICE_REPORTED = "device_reported";
    private static ConfigManager instance;

    /**
     * Copy-on-write, so other threads can look up configs while apply replaces entries.
     */
    public final List<TidConfigBean> tidConfigs = new CopyOnWriteArrayList<>();
    private int syncPolicy = 0;
    private long syncInterval = 0;
    /**
     * Set from outside and never saved, so it starts at 0 in each process.
     */
    private long syncTime = 0;
    private List<Integer> scodeSkip = new ArrayList<>();
    private final SharedPreferences prefs;

    private ConfigManager() {
        prefs = CoreUtil.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ConfigManager getInstance() {
        // The instance is assigned before the saved config is applied, because apply calls
        // AppConfig, which calls getInstance again. The lock is reentrant, so that inner call
        // returns this instance instead of building another.
        if (instance == null) {
            instance = new ConfigManager();
            String saved = instance.prefs.getString(KEY_CONFIG, null);
            if (saved != null) {
                instance.apply(saved, false);
            }
        }
        return instance;
    }

    public int getSyncPolicy() {
        return syncPolicy;
    }

    public long getSyncInterval() {
        return syncInterval;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long time) {
        syncTime = time;
    }

    /**
     * Replaces all known configs with the fetched ones.
     */
    public void setServerConfig(String json) {
        apply(json, false);
    }

    /**
     * Package-private: setServerConfig and AppConfig.setServerData are the public ways in.
     */
    synchronized void apply(String json, boolean merge) {
        JSONObject config;
        List<TidConfigBean> beans = new ArrayList<>();
        List<Integer> skipped = new ArrayList<>();
        // Everything is parsed into local lists first, so malformed JSON returns from the catch
        // without changing any state.
        try {
            config = new JSONObject(json);
            JSONArray tids = config.optJSONArray("tids");
            for (int i = 0; tids != null && i < tids.length(); i++) {
                JSONObject tid = tids.getJSONObject(i);
                // "tid" is required, so an entry without it rejects the whole config.
                // uploadInterval and pkgHash default to 0 and false, so a missing interval means
                // an upload at every flush.
                beans.add(new TidConfigBean(tid.getInt("tid"), tid.optLong("uploadInterval"),
                        tid.optBoolean("pkgHash")));
            }
            JSONArray skip = config.optJSONArray("scodeSkip");
            for (int i = 0; skip != null && i < skip.length(); i++) {
                skipped.add(skip.getInt(i));
            }
        } catch (JSONException e) {
            return;
        }
        if (!merge) {
            tidConfigs.clear();
        }
        for (TidConfigBean bean : beans) {
            // An existing bean for the same tid is replaced, so a tid listed twice in one JSON
            // ends up with its last entry.
            TidConfigBean old = AppConfig.getInstance().findConfigByTid(bean.getTid());
            if (old != null) {
                tidConfigs.remove(old);
            }
            tidConfigs.add(bean);
        }
        // Keys missing from the JSON keep their current values, so a partial config changes only
        // what it names.
        syncPolicy = config.optInt("policy", syncPolicy);
        syncInterval = config.optLong("syncInterval", syncInterval);
        // Without the key, the old skip list stays; an empty array clears it.
        if (config.has("scodeSkip")) {
            scodeSkip = skipped;
        }
        // The current scode is the fallback, so it is kept when the key is absent.
        GlobalConfig.setScode(config.optString("scode", GlobalConfig.getScode()), scodeSkip);
        // Saved after every apply, including the startup replay, so the preferences hold the
        // merged state.
        save();
        // Set only after the lists are filled, so a thread that sees true also finds the configs.
        GlobalConfig.configReady = true;
        AthenaAnalytics.ConfigListener listener = AthenaAnalytics.getConfigListener();
        if (listener != null) {
            // The listener gets a copy, so changing it does not touch tidConfigs.
            listener.onSyncSuccess(new ArrayList<>(tidConfigs));
        }
    }

    private void save() {
        try {
            JSONArray tids = new JSONArray();
            for (TidConfigBean bean : tidConfigs) {
                tids.put(new JSONObject().put("tid", bean.getTid())
                        .put("uploadInterval", bean.getTidConfig().getUploadInterval())
                        .put("pkgHash", bean.getTidConfig().isPkgHash()));
            }
            // Written with the same keys apply reads, so the saved string replays to the same
            // state.
            JSONObject config = new JSONObject().put("policy", syncPolicy)
                    .put("syncInterval", syncInterval).put("tids", tids)
                    .put("scodeSkip", new JSONArray(scodeSkip));
            config.put("scode", GlobalConfig.getScode());
            // SharedPreferences apply() changes the in-memory values at once and writes to disk in
            // the background.
            prefs.edit().putString(KEY_CONFIG, config.toString()).apply();
        } catch (JSONException e) {
            // numbers and booleans always fit
        }
    }

    public boolean isDeviceInfoSaved() {
        // True once setDeviceReported has been called with either value, whereas isDeviceReported
        // needs true.
        return prefs.contains(KEY_DEVICE_REPORTED);
    }

    public boolean isDeviceReported() {
        return prefs.getBoolean(KEY_DEVICE_REPORTED, false);
    }

    public void setDeviceReported(boolean reported) {
        prefs.edit().putBoolean(KEY_DEVICE_REPORTED, reported).apply();
    }
}
