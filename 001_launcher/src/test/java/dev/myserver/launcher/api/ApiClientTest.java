/*
 * Serves fixed responses from an in-process HTTP server on the loopback address. The tests check
 * how ApiClient turns error replies into ApiException codes and how it switches from an
 * unreachable primary address to a mirror. Each path gets its own status and body through
 * respond(). The server is stopped after each test, and the mirror test stops it early to simulate
 * an outage.
 */
package dev.myserver.launcher.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApiClientTest {

    private HttpServer server;
    private String url;

    @BeforeEach
    void start() throws Exception {
        // Port 0 picks a free port, and the backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // An error object in the JSON body must supply both the exception's code and its message.
        respond("/api/me.php", 401, "{\"error\":{\"code\":\"UNAUTHORIZED\",\"message\":\"Токен не принят\"}}");
        respond("/api/gone.php", 404, "");
        // A non-JSON body becomes BAD_RESPONSE. The runs of spaces are collapsed in the message,
        // as the assertion on "Bad gateway" shows.
        respond("/api/broken.php", 502, "<html>Bad   gateway</html>");
        respond("/api/ok.php", 200, "{\"ok\":true}");
        respond("/files/a.bin", 200, "abc");
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void respond(String path, int status, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For HttpServer, -1 means no response body, whereas 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void errorsCarryTheSiteCode() {
        // The base URL ends with a slash while the paths begin with one, and requests must still
        // reach the right context.
        ApiClient api = new ApiClient(url + "/");
        ApiException rejected = assertThrows(ApiException.class, () -> api.get("/api/me.php"));
        assertEquals("UNAUTHORIZED", rejected.code());
        assertEquals("Токен не принят", rejected.getMessage());
        assertTrue(rejected.isUnauthorized());

        ApiException gone = assertThrows(ApiException.class, () -> api.get("/api/gone.php"));
        // Without an error body, the code falls back to HTTP_ followed by the status.
        assertEquals("HTTP_404", gone.code());
        assertFalse(gone.isUnauthorized());

        ApiException broken = assertThrows(ApiException.class, () -> api.get("/api/broken.php"));
        assertEquals("BAD_RESPONSE", broken.code());
        assertTrue(broken.getMessage().contains("Bad gateway"), broken.getMessage());
    }

    @Test
    void unreachablePrimarySwitchesToMirrorOnce() throws Exception {
        int closedPort;
        // Binding and then closing a socket yields a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String primary = "http://127.0.0.1:" + closedPort;

        // With no mirror given, an unreachable host fails with NETWORK.
        ApiException down = assertThrows(ApiException.class, () -> new ApiClient(primary).get("/api/ok.php"));
        assertEquals("NETWORK", down.code());

        ApiClient api = new ApiClient(primary, url);
        assertTrue(api.get("/api/ok.php").get("ok").getAsBoolean());
        // After the failover, the mirror becomes the client's base URL.
        assertEquals(url, api.baseUrl());
        // После переключения адреса основного домена переписываются на зеркало.
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), api.getBytes(primary + "/files/a.bin"));

        server.stop(0);
        // Once the mirror is down too, the call fails and the client stays on the mirror, so it
        // switches only once.
        assertEquals("NETWORK", assertThrows(ApiException.class, () -> api.get("/api/ok.php")).code());
        assertEquals(url, api.baseUrl());
    }
}
