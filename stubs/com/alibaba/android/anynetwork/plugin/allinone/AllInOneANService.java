/*
 * Replacement for the update client (outside code): the network service. A request is a real
 * HTTP GET of {server}{path}?{query}; the server is the one that the mtopsdk replacement reads
 * (Mtop.gateway(), the setting backend.url, this machine). No reply is a failed network response.
 */
package com.alibaba.android.anynetwork.plugin.allinone;

import android.content.Context;
import android.net.Uri;

import com.alibaba.android.anynetwork.core.ANResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import mtopsdk.mtop.intf.Mtop;

public class AllInOneANService {
    private static final int TIMEOUT = 10000;

    public AllInOneANService(Context context) {
    }

    public ANResponse request(String path, Map<String, String> query) {
        Uri.Builder uri = Uri.parse(Mtop.gateway() + path).buildUpon();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            uri.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new ANResponse(false, null);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return new ANResponse(true, body.toByteArray());
        } catch (IOException e) {
            return new ANResponse(false, null);
        }
    }
}
