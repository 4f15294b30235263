/*
 * Stand-in for the app's backend (a server that cannot be had here): a small HTTP server on this
 * machine that answers the APIs the app calls from a JSON state file, read again on every request
 * so that a tester may change it while the app runs (see state.json beside this file and the
 * README). It answers the server time from its own clock, logs heartbeats and version reports,
 * answers the update check from the same file and serves the package file that it names.
 *
 *   POST /gw/{api}/{version}        the mtop gateway: {"ret":["CODE::message"],"data":{...}}
 *   GET  /update/check?versionCode=N the update check: {"hasAvailableUpdate":..,"updateInfo":{..}}
 *   GET  /update/file                the package file named by the state's update.file
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers the app's requests over HTTP on the loopback interface, reading the JSON state file
 * again for each request so that edits take effect without a restart. Gateway posts under /gw/ are
 * routed by the first path segment alone, and the version segment is ignored. Each api gets a
 * fixed reply built from the state or from the server clock. An unknown api gets a
 * FAIL_SYS_API_NOT_FOUNDED ret, and unparsable JSON gets FAIL_SYS_SERVICE_INNER_FAULT, both with
 * HTTP status 200. The update check compares the state's update.versionCode with the query's
 * versionCode, which counts as 0 when absent. Only when the state's code is greater does it read
 * the package file and report its MD5, its size and a URL back to /update/file. A relative package
 * path is resolved against the state file's folder. Gateway and update-check requests are appended
 * to a CopyOnWriteArrayList that getRequests returns.
 */
public class BackendServer {
    private static final String API = "mtop.1688.ymarket.";

    private final File stateFile;
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public BackendServer(int port, File stateFile) throws IOException {
        this.stateFile = stateFile.getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gw/", this::gateway);
        server.createContext("/update/check", this::updateCheck);
        server.createContext("/update/file", this::updateFile);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File state = new File(args.length > 1 ? args[1] : "stubs/standin/state.json");
        new BackendServer(port, state).start();
    }

    public void start() {
        server.start();
        log("listening on " + getUrl() + ", state file " + stateFile);
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Each gateway request that reached the server, as "api data". */
    public List<String> getRequests() {
        return requests;
    }

    private static void log(String line) {
        System.out.println("[backend] " + line);
    }

    private JSONObject state() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
    }

    private void gateway(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/gw/".length()).split("/");
        String api = path[0];
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(api + " " + body);
        JSONObject reply = new JSONObject();
        try {
            JSONObject req = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            JSONObject data = answer(api, req, state());
            reply.put("api", api);
            if (data == null) {
                reply.put("ret", new org.json.JSONArray().put("FAIL_SYS_API_NOT_FOUNDED::unknown api " + api));
            } else {
                reply.put("ret", new org.json.JSONArray().put("SUCCESS::ok"));
                reply.put("data", data);
            }
        } catch (JSONException e) {
            reply = new JSONObject();
            try {
                reply.put("ret", new org.json.JSONArray().put("FAIL_SYS_SERVICE_INNER_FAULT::" + e.getMessage()));
            } catch (JSONException ignored) {
            }
        }
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The reply's data for a known api, or null. */
    private JSONObject answer(String api, JSONObject req, JSONObject state) throws JSONException {
        switch (api) {
            case API + "ScreenInfoService.getScreenStatus":
                return new JSONObject()
                        .put("isInitialize", state.optBoolean("isInitialize"))
                        .put("screenModifiedTime", state.optLong("screenModifiedTime"))
                        .put("scheduleModifiedTime", state.optLong("scheduleModifiedTime"))
                        .put("screenRefreshTime", state.optLong("screenRefreshTime"));
            case API + "ScreenInfoService.getScreenStaticInfo":
                return state.optJSONObject("screenInfo") == null ? new JSONObject() : state.getJSONObject("screenInfo");
            case API + "ScreenInfoService.getScheduleDetailByScreenId":
                return state.optJSONObject("schedule") == null ? new JSONObject() : state.getJSONObject("schedule");
            case API + "ScreenInfoService.getServerTime":
                return new JSONObject().put("result", System.currentTimeMillis());
            case API + "TVHeartBeatService.sendHeartBeat":
                log("heartbeat from screen " + req.optString("screenId") + ", state " + req.optString("state"));
                return new JSONObject().put("code", "0");
            case API + "TVInfoService.sendBPAppVersion":
                log("screen " + req.optString("screenId") + " runs version " + req.optString("version")
                        + " (code " + req.optString("versionCode") + ")");
                return new JSONObject().put("result", true);
            default:
                log("unknown api " + api);
                return null;
        }
    }

    private void updateCheck(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        int versionCode = 0;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("versionCode")) {
                versionCode = Integer.parseInt(URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        requests.add("update.check versionCode=" + versionCode);
        JSONObject reply = new JSONObject();
        try {
            JSONObject update = state().optJSONObject("update");
            boolean available = update != null && update.optInt("versionCode") > versionCode;
            reply.put("hasAvailableUpdate", available);
            JSONObject info = new JSONObject();
            if (available) {
                byte[] file = Files.readAllBytes(packageFile(update).toPath());
                info.put("version", update.optString("version"))
                        .put("url", getUrl() + "/update/file")
                        .put("md5", md5(file))
                        .put("size", String.valueOf(file.length))
                        .put("pri", update.optString("pri"))
                        .put("info", update.optString("info"));
            }
            reply.put("updateInfo", info);
            log("update check from version code " + versionCode + ": " + (available ? "offers " + info.optString("version") : "none"));
        } catch (JSONException e) {
            send(exchange, 500, new byte[0]);
            return;
        }
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void updateFile(HttpExchange exchange) throws IOException {
        try {
            JSONObject update = state().optJSONObject("update");
            File file = update == null ? null : packageFile(update);
            if (file == null || !file.isFile()) {
                send(exchange, 404, new byte[0]);
                return;
            }
            log("serving " + file);
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } catch (JSONException e) {
            send(exchange, 500, new byte[0]);
        }
    }

    private File packageFile(JSONObject update) {
        File file = new File(update.optString("file"));
        return file.isAbsolute() ? file : new File(stateFile.getParentFile(), file.getPath());
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
