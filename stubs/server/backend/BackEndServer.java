// Stand-in for the analytics back end, which can't be had here: serves the config JSON it is given
// and keeps the events posted to it, on a free loopback port.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackEndServer {
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
    private volatile String config;
    private volatile boolean accepting = true;

    public BackEndServer(String config) throws IOException {
        this.config = config;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /** With false, uploads are answered 503 and not kept. */
    public void setAccepting(boolean accepting) {
        this.accepting = accepting;
    }

    /** Each request's path and query, in arrival order. */
    public List<String> getRequests() {
        return requests;
    }

    /** Each accepted upload: {"tid":N,"events":[...]}. */
    public List<JSONObject> getUploads() {
        return uploads;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        requests.add(query == null ? path : path + "?" + query);
        int status = 404;
        String answer = "";
        try {
            if (path.equals("/upload") && accepting) {
                uploads.add(new JSONObject(read(exchange.getRequestBody())));
                status = 200;
            } else if (path.equals("/upload")) {
                status = 503;
            } else if ((path.equals("/config") || path.equals("/configs")) && query != null) {
                answer = configsFor(Arrays.asList(query.substring(query.indexOf('=') + 1).split(",")));
                status = 200;
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The config with only the tids that start with one of the given ids. */
    private String configsFor(List<String> ids) throws JSONException {
        JSONObject answer = new JSONObject(config);
        JSONArray all = answer.optJSONArray("tids");
        JSONArray chosen = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            String tid = String.valueOf(all.getJSONObject(i).getInt("tid"));
            for (String id : ids) {
                if (!id.isEmpty() && tid.startsWith(id)) {
                    chosen.put(all.getJSONObject(i));
                    break;
                }
            }
        }
        return answer.put("tids", chosen).toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
