/*
 * Checks PushService through its listener callbacks against a local backend whose state file holds
 * a fixed status JSON. setUp clears the singleton and registers a listener that records every
 * connect flag and pushed string. Each test drives the service and reads those records, and
 * tearDown stops pushing before it stops the backend.
 */
package com.alibaba.superhundredscreen.shswork.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.superhundredscreen.common.data.JsonUtil;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Pump;
import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private StandInBackend backend;
    /**
     * Copy-on-write lists let callbacks add entries while the test thread reads them.
     */
    private final List<Boolean> connected = new CopyOnWriteArrayList<>();
    private final List<String> pushed = new CopyOnWriteArrayList<>();

    private final PushListener listener = new PushListener() {
        @Override
        public void statusUpdate() {
        }

        @Override
        public void updateConnectStatus(boolean isConnected) {
            connected.add(isConnected);
        }

        @Override
        public void receivePushData(String data) {
            pushed.add(data);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Nulling the static singleton gives each test a fresh PushService.
        ReflectionHelpers.setStaticField(PushService.class, "instance", null);
        backend = StandInBackend.start("{\"isInitialize\":true,\"screenModifiedTime\":5}");
        PushService.getInstance().setPushInterface(listener);
    }

    @After
    public void tearDown() {
        PushService.getInstance().stopPush();
        backend.stop();
    }

    @Test
    public void onePassSendsTheHeartbeatAndHandsOnTheStatus() {
        PushService.getInstance().startPush(RuntimeEnvironment.getApplication());
        // Runs the main looper for up to 20 s, until a status has been pushed and a connected
        // report of true has arrived.
        Pump.until("status", () -> !pushed.isEmpty() && connected.contains(true));
        JSONObject status = JsonUtil.parseJsonObject(pushed.get(0));
        assertTrue(JsonUtil.getBoolean(status, "isInitialize"));
        assertEquals(5, JsonUtil.getLong(status, "screenModifiedTime"));
        assertTrue(backend.server.getRequests().stream().anyMatch(r -> r.contains("sendHeartBeat")));
    }

    @Test
    public void withoutAGoodHeartbeatUpdateReportsDisconnected() {
        PushService.getInstance().update();
        // Without startPush no heartbeat has succeeded, so update reports false exactly once.
        assertEquals(List.of(false), connected);
    }
}
