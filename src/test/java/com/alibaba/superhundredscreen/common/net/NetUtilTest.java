/*
 * Tests NetUtil's asynchronous mtop requests against a local backend. request turns the callback
 * into a future and waits up to 20 seconds, so a reply that never comes fails the test instead of
 * hanging it. tearDown stops whichever backend a test started.
 */
package com.alibaba.superhundredscreen.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;
import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetUtilTest {
    private StandInBackend backend;

    @After
    public void tearDown() {
        if (backend != null) backend.stop();
    }

    private MtopResponse request(String api) throws Exception {
        CompletableFuture<MtopResponse> reply = new CompletableFuture<>();
        // Each request carries the screenId JSON as its data; the callback completes the future
        // with the response taken from the event.
        NetUtil.getInstance().asyncMtopRequest(RuntimeEnvironment.getApplication(), api, "1.0", false,
                "{\"screenId\":\"s1\"}", (event, context) -> reply.complete(event.getMtopResponse()));
        return reply.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void asyncRequestsBringTheServersDataBack() throws Exception {
        backend = StandInBackend.start("{\"isInitialize\":true,\"scheduleModifiedTime\":42,"
                + "\"screenInfo\":{\"siteName\":\"Hall B\",\"screenNo\":\"7\"}}");

        // Both APIs answer from the one state JSON given to the backend: the status call reads the
        // top-level fields, the static-info call the screenInfo object.
        MtopResponse status = request("mtop.1688.ymarket.ScreenInfoService.getScreenStatus");
        assertFalse(status.isNetworkError());
        JSONObject data = NetUtil.getMtopData(status);
        assertTrue(data.getBoolean("isInitialize"));
        assertEquals(Long.valueOf(42), data.getLong("scheduleModifiedTime"));

        JSONObject info = NetUtil.getMtopData(request("mtop.1688.ymarket.ScreenInfoService.getScreenStaticInfo"));
        assertEquals("Hall B", info.getString("siteName"));
        assertEquals("7", info.getString("screenNo"));
    }

    @Test
    public void noServerIsANetworkErrorWithEmptyData() throws Exception {
        // Points the gateway at a free port that nothing listens on, so the request cannot
        // connect.
        System.setProperty(Mtop.GATEWAY_SETTING, "http://localhost:" + StandInBackend.freePort());
        MtopResponse res = request("mtop.1688.ymarket.ScreenInfoService.getScreenStatus");
        assertTrue(res.isNetworkError());
        // getMtopData gives an empty object, not null, for a failed response, so callers can read
        // from it.
        assertEquals("{}", NetUtil.getMtopData(res).toString());
    }
}
