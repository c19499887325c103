/*
 * Keeps events in memory by tid, appends them to one file per tid in the data folder on flush, and
 * posts each due file to the back end. A file is deleted only after the server answers 200. flush
 * does the work in order: it stores the selected tids, checks the global gates and the network,
 * then uploads file by file according to each tid's interval. Config fetches use the same HTTP
 * helper and post the answer to the worker's Handler as a message.
 */
package com.transsion.athena.data.upload;

import athena.lib.common.data.StorageHelper;
import athena.lib.common.util.AthenaUtil;

import android.os.Message;
import android.text.TextUtils;

import com.transsion.athena.data.GlobalConfig;
import com.transsion.athena.data.TidRegistry;
import com.transsion.athena.entry.Track;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.ConfigManager;
import com.transsion.athena.entry.config.TidConfigBean;
import com.transsion.core.CoreUtil;
import com.transsion.ga.TrackWorker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps events per tid, stores them as JSON lines in a file per tid and uploads those files.
 * Created and used on the worker thread only.
 */
public class TrackUploader {
    /**
     * Events not yet written to disk, by tid; a LinkedHashMap, so flush stores the tids in the
     * order they were first tracked.
     */
    private final Map<Integer, List<JSONObject>> kept = new LinkedHashMap<>();
    /**
     * When each tid last uploaded, in this process only; a tid missing here is always due.
     */
    private final Map<Integer, Long> lastUploads = new HashMap<>();
    /**
     * Cached result of the last connectivity check; it is refreshed only while GlobalConfig's
     * networkChecked flag is false.
     */
    private boolean networkUp;

    public TrackUploader() {
        // Loads the config saved by an earlier run, so that it is ready before the first sync.
        ConfigManager.getInstance();
    }

    public void add(Track track) {
        // The track's own JSONObject is changed in place.
        JSONObject json = track.getJson();
        // Adds the current session id unless sessions are disabled; a null id adds no sid key,
        // because JSONObject.put with null removes the key.
        if (!GlobalConfig.isSessionDisabled()) {
            try {
                json.put("sid", GlobalConfig.getSessionId());
            } catch (JSONException e) {
                // the key is never null
            }
        }
        List<JSONObject> events = kept.get(track.getTid());
        if (events == null) {
            events = new ArrayList<>();
            kept.put(track.getTid(), events);
        }
        events.add(json);
    }

    /**
     * Stores the kept events of the tid, or of every tid for -1, then uploads what is due.
     */
    public void flush(int tid) {
        // Creates the folder first, because store writes into it and Files.write fails when the
        // folder is missing.
        StorageHelper.refresh();
        Iterator<Map.Entry<Integer, List<JSONObject>>> iterator = kept.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, List<JSONObject>> entry = iterator.next();
            // -1 selects every tid; the Integer key is unboxed, so the tids are compared by value.
            if (tid == -1 || entry.getKey() == tid) {
                store(entry.getKey(), entry.getValue());
                // Removing through the iterator is what allows entries to be dropped while the map
                // is being looped over.
                iterator.remove();
            }
        }
        // Stored events stay on disk until the SDK is enabled, a config is ready, uploading is
        // allowed and a server URL is set; a later flush sends them.
        if (!GlobalConfig.enabled || !GlobalConfig.configReady || !GlobalConfig.canUpload()
                || TextUtils.isEmpty(GlobalConfig.serverUrl)) {
            return;
        }
        // The connectivity check runs only while networkChecked is false; after that, networkUp
        // keeps the earlier answer.
        if (!GlobalConfig.isNetworkChecked()) {
            networkUp = AthenaUtil.isNetworkAvailable(CoreUtil.getContext());
            GlobalConfig.setNetworkChecked(true);
        }
        File[] files = new File(StorageHelper.getDataDir()).listFiles();
        // listFiles returns null when the folder cannot be read.
        if (!networkUp || files == null) {
            return;
        }
        for (File file : files) {
            // Only names made of digits are tid files; any other file in the folder is skipped.
            if (!file.getName().matches("\\d+")) {
                continue;
            }
            int fileTid = Integer.parseInt(file.getName());
            // The order of the && checks matters: upload runs only for a matching, due tid, and
            // the file is deleted and the time recorded only after a 200.
            if ((tid == -1 || fileTid == tid) && isDue(fileTid) && upload(fileTid, file)) {
                file.delete();
                lastUploads.put(fileTid, System.currentTimeMillis());
            }
        }
    }

    /**
     * Appends the events to the tid's file as one JSON object per line. It then drops lines from
     * the oldest end until both the count limit and the byte limit hold, and rewrites the whole
     * file.
     */
    private void store(int tid, List<JSONObject> events) {
        File file = new File(StorageHelper.getDataDir(), String.valueOf(tid));
        try {
            List<String> lines = file.isFile()
                    ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
                    : new ArrayList<String>();
            for (JSONObject event : events) {
                lines.add(event.toString());
            }
            // Example: 990 stored lines plus 20 new ones, with maxCacheCount 1000, drops the 10
            // oldest lines.
            while (!lines.isEmpty() && lines.size() > GlobalConfig.maxCacheCount) {
                lines.remove(0);
            }
            long size = 0;
            for (String line : lines) {
                // Each line counts as its UTF-8 bytes plus one byte for its line separator.
                size += line.getBytes(StandardCharsets.UTF_8).length + 1;
            }
            // Example: with 5 MiB and lines of 1023 bytes (1024 with the separator), 5120 lines
            // would fit, so here the count limit of 1000 applies first.
            while (!lines.isEmpty() && size > GlobalConfig.maxCacheSize) {
                size -= lines.remove(0).getBytes(StandardCharsets.UTF_8).length + 1;
            }
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            AthenaUtil.LOG.i("store failed: " + e);
        }
    }

    /**
     * A tid is due when it is forced, has no config, has not uploaded in this process yet, or its
     * interval has passed; with interval 3600000 and a last upload at t, it is due again from t +
     * 3600000.
     */
    private boolean isDue(int tid) {
        TidConfigBean config = AppConfig.getInstance().findConfigByTid(tid);
        Long last = lastUploads.get(tid);
        return GlobalConfig.getForceUploadList().contains(tid) || config == null || last == null
                || System.currentTimeMillis() - last >= config.getTidConfig().getUploadInterval();
    }

    /**
     * Reads the whole file back, one JSON object per line, and posts it as {"tid": ..., "events":
     * [...]}. A single unreadable line fails the whole upload, and the file stays for the next
     * flush.
     */
    private boolean upload(int tid, File file) {
        try {
            JSONArray events = new JSONArray();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                events.put(new JSONObject(line));
            }
            String body = new JSONObject().put("tid", tid).put("events", events).toString();
            // Any status other than 200 gives null, so the upload counts as failed.
            return request("/upload", body) != null;
        } catch (IOException | JSONException e) {
            AthenaUtil.LOG.i("upload failed: " + e);
            return false;
        }
    }

    /**
     * Fetches one app's config; message 304 carries the answer.
     */
    public void fetchConfig(int appId) {
        deliver(304, "/config?tid=" + appId);
    }

    public void fetchConfigs() {
        // All registered tids go in one comma-separated query, e.g. tids=5678001,5678002; message
        // 305 carries the answer.
        deliver(305, "/configs?tids=" + TextUtils.join(",", TidRegistry.getTids()));
    }

    private void deliver(int what, String path) {
        // With no server set, nothing is fetched and no message is sent.
        if (TextUtils.isEmpty(GlobalConfig.serverUrl)) {
            return;
        }
        try {
            String body = request(path, null);
            if (body != null) {
                // The answer body travels as the message's obj, and the Handler's own thread
                // handles it, not this one.
                Message.obtain(TrackWorker.getInstance().getTimer().getHandler(), what, body)
                        .sendToTarget();
            }
        } catch (IOException e) {
            AthenaUtil.LOG.i("config fetch failed: " + e);
        }
    }

    /**
     * GET, or POST when a body is given; the answer's body on HTTP 200, else null.
     */
    private String request(String path, String body) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(GlobalConfig.serverUrl + path).openConnection();
        try {
            // 10 seconds each for connecting and for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Setting doOutput makes HttpURLConnection send a POST; without a body the request
            // stays a GET.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request if it has not been sent yet.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
            }
            return new String(answer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Because disconnect is in finally, the connection is released on every path,
            // including the early null return and exceptions.
            connection.disconnect();
        }
    }
}
