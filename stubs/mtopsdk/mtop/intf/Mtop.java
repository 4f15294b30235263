/*
 * Replacement for the mtopsdk client (outside code). Each request is sent over HTTP as
 * POST {gateway}/gw/{api}/{version} with the request's JSON data as its body; the gateway is the
 * system property "backend.url" (default http://localhost:8765, this machine), read at each
 * request. The reply's bytes come back whole; no reply (nothing listening, time-out) is a network
 * error. asyncRequest calls its listener from a background thread.
 */
package mtopsdk.mtop.intf;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.EnvModeEnum;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;

public class Mtop {
    public static final String GATEWAY_SETTING = "backend.url";
    private static final String DEFAULT_GATEWAY = "http://localhost:8765";
    private static final int TIMEOUT = 10000;

    private static Mtop instance;
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "mtop-request");
        thread.setDaemon(true);
        return thread;
    });

    private String ttid;
    private EnvModeEnum envMode = EnvModeEnum.ONLINE;

    /** The stand-in backend's address on this machine, from the setting; the update stub uses it too. */
    public static String gateway() {
        return System.getProperty(GATEWAY_SETTING, DEFAULT_GATEWAY);
    }

    public static synchronized Mtop instance(Context context, String ttid) {
        Mtop mtop = instance(context);
        mtop.ttid = ttid;
        return mtop;
    }

    public static synchronized Mtop instance(Context context) {
        if (instance == null) {
            instance = new Mtop();
        }
        return instance;
    }

    /**
     * In mtopsdk the env mode picks the gateway host; here it only goes out as the x-env header,
     * and the host always comes from gateway().
     */
    public void switchEnvMode(EnvModeEnum mode) {
        envMode = mode;
    }

    public MtopBuilder build(MtopRequest request, String ttid) {
        return new MtopBuilder(request, ttid);
    }

    public class MtopBuilder {
        private final MtopRequest request;
        private final String ttid;
        private MtopCallback.MtopFinishListener listener;

        MtopBuilder(MtopRequest request, String ttid) {
            this.request = request;
            this.ttid = ttid;
        }

        public MtopBuilder addListener(MtopCallback.MtopFinishListener listener) {
            this.listener = listener;
            return this;
        }

        public void asyncRequest() {
            executor.execute(() -> {
                MtopResponse response = syncRequest();
                if (listener != null) {
                    listener.onFinished(new MtopFinishEvent(response), null);
                }
            });
        }

        public MtopResponse syncRequest() {
            try {
                // The request goes out unsigned as plain JSON, unlike mtopsdk, which signs each
                // gateway call.
                URL url = new URL(gateway() + "/gw/" + request.getApiName() + "/" + request.getVersion());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("x-ttid", ttid == null ? "" : ttid);
                connection.setRequestProperty("x-env", String.valueOf(envMode.getEnvMode()));
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.getData().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                byte[] body = readAll(in);
                return toResponse(status, body);
            } catch (IOException e) {
                return new MtopResponse(MtopResponse.NETWORK_ERROR, String.valueOf(e.getMessage()), null);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream input = in) {
                byte[] buffer = new byte[4096];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        return bytes.toByteArray();
    }

    /** The code and message are the first "ret" entry of the reply, "CODE::message". */
    private static MtopResponse toResponse(int status, byte[] body) {
        String code = "HTTP_" + status;
        String msg = "";
        try {
            org.json.JSONArray ret = new org.json.JSONObject(new String(body, StandardCharsets.UTF_8)).optJSONArray("ret");
            if (ret != null && ret.length() > 0) {
                String[] parts = ret.optString(0).split("::", 2);
                code = parts[0];
                msg = parts.length > 1 ? parts[1] : "";
            }
        } catch (org.json.JSONException e) {
            msg = "reply is not JSON";
        }
        return new MtopResponse(code, msg, body);
    }
}
