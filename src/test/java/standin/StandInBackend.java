package standin;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mtopsdk.mtop.intf.Mtop;

/** Test helper: the stand-in backend on a free port of this machine, with a state file. */
public final class StandInBackend {
    public final BackendServer server;
    public final File stateFile;

    private StandInBackend(BackendServer server, File stateFile) {
        this.server = server;
        this.stateFile = stateFile;
    }

    /** Starts it with the given state and points the app's clients at it. */
    public static StandInBackend start(String stateJson) throws IOException {
        File dir = Files.createTempDirectory("backend").toFile();
        File state = new File(dir, "state.json");
        StandInBackend backend = new StandInBackend(new BackendServer(freePort(), state), state);
        backend.write(stateJson);
        backend.server.start();
        System.setProperty(Mtop.GATEWAY_SETTING, backend.server.getUrl());
        return backend;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public void write(String stateJson) throws IOException {
        Files.write(stateFile.toPath(), stateJson.getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop();
    }
}
