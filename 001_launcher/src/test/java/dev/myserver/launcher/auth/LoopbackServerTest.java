/*
 * Starts the loopback server that receives the sign-in redirect and plays the browser's part with
 * a plain HTTP client. A background task waits for the code and closes the server as soon as it
 * arrives, returning either the code or the exception. The tests cover a successful code and an
 * error return.
 */
package dev.myserver.launcher.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class LoopbackServerTest {

    /**
     * Returns the page body so the tests can check what the browser would show.
     */
    private static String visit(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Ждёт код в другом потоке и, как AuthFlow, закрывает сервер сразу по его приходу. */
    private static Future<Object> awaitThenClose(LoopbackServer server) {
        // Exceptions are returned as the result instead of thrown, so the tests can check their
        // type with get().
        return CompletableFuture.supplyAsync(() -> {
            try (server) {
                return server.awaitCode(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                return e;
            }
        });
    }

    @Test
    void codeFromTheBrowserArrives() throws Exception {
        LoopbackServer server = LoopbackServer.start();
        assertTrue(server.redirectUri().matches("http://127\\.0\\.0\\.1:\\d+/callback"), server.redirectUri());
        // A wait before any visit times out, and the server stays usable for the real wait that
        // follows.
        assertThrows(TimeoutException.class, () -> server.awaitCode(50, TimeUnit.MILLISECONDS));
        Future<Object> waited = awaitThenClose(server);
        // The code arrives percent-decoded: %2B becomes "+".
        assertTrue(visit(server.redirectUri() + "?code=abc%2B1&state=x").contains("Вернитесь в лаунчер"));
        assertEquals("abc+1", waited.get());
    }

    @Test
    void errorReturnFailsTheWait() throws Exception {
        LoopbackServer server = LoopbackServer.start();
        Future<Object> waited = awaitThenClose(server);
        // An error parameter shows a failure page and makes the wait end with IOException.
        assertTrue(visit(server.redirectUri() + "?error=access_denied").contains("не удался"));
        assertInstanceOf(IOException.class, waited.get());
    }
}
