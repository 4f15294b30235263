/*
 * Tests the update flow of UpdateUtil: the version check against the backend, the download with
 * its md5 check, install of a complete file, and the version report. Progress is followed through
 * the log-view listener, which collects UpdateUtil's messages in a thread-safe list because
 * downloads report from another thread; tests poll it for a message. setUp serves a package newer
 * than the app and writes its bytes beside the backend state file; tearDown removes the listener
 * so the singleton stops writing into a finished test's list.
 */
package com.alibaba.superhundredscreen.common.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alibaba.superhundredscreen.common.update.download.UpdateModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Pump;
import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class UpdateUtilTest {
    /**
     * Known bytes, so the expected md5 can be computed here and compared with the downloaded
     * file's.
     */
    private static final byte[] PACKAGE = "package bytes of version 1.2.0".getBytes(StandardCharsets.UTF_8);
    /**
     * Hex digest of PACKAGE in the same form UpdateUtil.getMD5 returns, so the two compare as
     * strings.
     */
    private static final String PACKAGE_MD5 = UpdateUtil.bytesToHexString(md5(PACKAGE));

    private Application app;
    private StandInBackend backend;
    private final List<String> log = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Version 1.2.0 with versionCode 10 is above the app's own 1.1.0 and 9, as the sendVersion
        // test shows, so a check finds an update.
        backend = StandInBackend.start("{\"update\":{\"version\":\"1.2.0\",\"versionCode\":10,"
                + "\"file\":\"new.apk\",\"pri\":\"0\",\"info\":\"new\"}}");
        // The file named in the update, new.apk, is served from the state file's directory, so the
        // package is written there.
        Files.write(new File(backend.stateFile.getParentFile(), "new.apk").toPath(), PACKAGE);
        UpdateUtil.getInstance().setLogViewListener(log::add);
    }

    @After
    public void tearDown() {
        UpdateUtil.getInstance().setLogViewListener(null);
        backend.stop();
    }

    private static byte[] md5(byte[] bytes) {
        try {
            return java.security.MessageDigest.getInstance("MD5").digest(bytes);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Where UpdateUtil puts the downloaded package; tests check its existence and digest.
     */
    private File target() {
        return new File(UpdateUtil.getInstance().getPath(app));
    }

    @Test
    public void newerVersionIsDownloadedWithTheServersMd5() throws Exception {
        // With true, false a newer version is downloaded; with false, false and a complete file
        // present the test expects install instead.
        UpdateUtil.getInstance().checkUpdate(app, true, false);
        Pump.until("download", () -> log.contains("下载成功"));
        assertEquals(PACKAGE_MD5, UpdateUtil.getMD5(target().getPath()));
        assertTrue(log.stream().anyMatch(line -> line.startsWith("下载中")));
    }

    @Test
    public void noNewerVersionDownloadsNothing() throws Exception {
        // Lowers the served version to 1.1.0 and versionCode 9, equal to the app's own, so the
        // check reports no update and writes no file.
        backend.write("{\"update\":{\"version\":\"1.1.0\",\"versionCode\":9,\"file\":\"new.apk\"}}");
        UpdateUtil.getInstance().checkUpdate(app, true, false);
        Pump.until("answer", () -> log.contains("没有可用更新，无需更新"));
        assertFalse(target().exists());
    }

    @Test
    public void md5MismatchLeavesNoFileAndReportsTheFailure() {
        UpdateModel model = new UpdateModel();
        // Skips the version check and downloads directly with a digest that cannot match
        // PACKAGE's.
        model.setDownloadUrl(backend.server.getUrl() + "/update/file");
        model.setDownloadSize(PACKAGE.length);
        model.setMd5("0123456789abcdef0123456789abcdef");
        UpdateUtil.getInstance().startDownload(app, model);
        Pump.until("failure", () -> log.contains("下载失败"));
        assertFalse(target().exists());
    }

    @Test
    public void aStalledTransferTimesOutAndReportsTheFailure() throws Exception {
        List<Socket> held = new CopyOnWriteArrayList<>();
        // A server that answers with headers promising 100 bytes but sends four and keeps the
        // socket open, so the transfer stalls rather than ends; the failure must come from
        // UpdateUtil giving up on the read.
        try (ServerSocket stalling = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = stalling.accept();
                        held.add(socket);
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\npart".getBytes());
                    }
                } catch (IOException closed) {
                }
            }).start();
            UpdateModel model = new UpdateModel();
            model.setDownloadUrl("http://localhost:" + stalling.getLocalPort() + "/update/file");
            model.setMd5(PACKAGE_MD5);
            UpdateUtil.getInstance().startDownload(app, model);
            Pump.until("failure", () -> log.contains("下载失败"));
        } finally {
            // Sockets are closed only after the failure is seen, keeping the transfer stalled
            // until then.
            for (Socket socket : held) socket.close();
        }
        assertFalse(target().exists());
    }

    @Test
    public void validFileAlreadyThereIsInstalled() throws Exception {
        // A complete copy of the package is in place before the check, so UpdateUtil reports the
        // file complete and starts install without downloading.
        target().getParentFile().mkdirs();
        Files.write(target().toPath(), PACKAGE);
        UpdateUtil.getInstance().checkUpdate(app, false, false);
        Pump.until("install", () -> log.contains("已有完整文件 当前需要安装"));
        // Install is an ACTION_VIEW intent on the file's path with the package-archive type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(target().getPath(), install.getData().getPath());
    }

    @Test
    public void installWithoutAFileReportsIt() {
        // With no file at the target path, install logs the missing-file message first and starts
        // no activity.
        UpdateUtil.getInstance().defaultInstall(app);
        assertEquals("所要安装的文件不存在！", log.get(0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sendVersionReportsTheManifestsVersion() {
        // The report is a request naming sendBPAppVersion and the screen id, carrying the version
        // and versionCode from the app's manifest.
        UpdateUtil.getInstance().sendVersion(app, "screen-9");
        Pump.until("report", () -> backend.server.getRequests().stream().anyMatch(
                r -> r.contains("sendBPAppVersion") && r.contains("screen-9")));
        String report = backend.server.getRequests().stream()
                .filter(r -> r.contains("screen-9")).findFirst().get();
        assertTrue(report, report.contains("\"version\":\"1.1.0\"") && report.contains("\"versionCode\":9"));
    }
}
