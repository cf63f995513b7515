/*
 * Receives the browser's redirect after sign-in on a loopback HTTP server and passes the result to
 * a waiting thread through one CompletableFuture. start binds and starts the server, and
 * redirectUri gives the address to send to the site. The /callback handler answers the browser and
 * then completes the future with the code or a failure, awaitCode blocks on that future, and close
 * stops the server.
 */
package dev.myserver.launcher.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Локальный HTTP-сервер на 127.0.0.1 и свободном порту: браузер возвращается сюда
 * с {@code ?code=…} или {@code ?error=…} после входа на сайте.
 */
public final class LoopbackServer implements AutoCloseable {

    private final HttpServer server;
    /**
     * Settles once: complete or completeExceptionally on a future that is already finished changes
     * nothing, so only the first redirect counts.
     */
    private final CompletableFuture<String> code = new CompletableFuture<>();

    private LoopbackServer(HttpServer server) {
        this.server = server;
    }

    public static LoopbackServer start() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 means the system default;
        // redirectUri reads the real port back.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        LoopbackServer loopback = new LoopbackServer(http);
        http.createContext("/callback", loopback::handle);
        http.start();
        return loopback;
    }

    public String redirectUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/callback";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String value = query.get("code");
        // An error parameter means failure even when a code is also present, and a missing or
        // blank code also counts as failure.
        boolean ok = query.get("error") == null && value != null && !value.isBlank();
        byte[] page = ("<!doctype html><meta charset=\"utf-8\"><p>" + (ok
                ? "Вход выполнен. Вернитесь в лаунчер."
                : "Вход не удался. Вернитесь в лаунчер и попробуйте ещё раз.") + "</p>")
                .getBytes(StandardCharsets.UTF_8);
        // Код отдаётся только после страницы: дождавшийся его AuthFlow сразу закрывает сервер.
        try {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        } finally {
            // Because this runs in finally, the waiting thread is released even if sending the
            // page throws.
            if (ok) {
                code.complete(value);
            } else {
                code.completeExceptionally(new IOException("Сайт вернул ошибку входа: "
                        + query.getOrDefault("error", "нет кода")));
            }
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) {
            return out;
        }
        // Pairs without '=' or with an empty name are skipped, a repeated name keeps its last
        // value, and URLDecoder turns %20 and + into spaces. For example, code=a%20b&x gives
        // {code=a b}.
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /**
     * Ждёт код. {@link TimeoutException} — браузер ещё не вернулся; другое исключение —
     * вернулся с ошибкой или без кода.
     */
    public String awaitCode(long timeout, TimeUnit unit) throws TimeoutException, IOException, InterruptedException {
        try {
            return code.get(timeout, unit);
        } catch (ExecutionException e) {
            // The cast holds because handle fails the future only with an IOException.
            throw (IOException) e.getCause();
        }
    }

    @Override
    public void close() {
        // Delay 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }
}
