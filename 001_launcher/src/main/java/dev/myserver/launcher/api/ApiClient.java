package dev.myserver.launcher.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.UnresolvedAddressException;
import java.time.Duration;
import java.util.function.Function;

/**
 * Клиент side API. По умолчанию ходит на основной домен;
 * если основной недоступен, один раз переключается на запасной зеркальный домен
 * и дальше работает с ним. Редиректы не выполняются.
 */
public final class ApiClient {

    /**
     * The same limit applies to connecting and to each whole request, so one request can wait up
     * to 20 s.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    private final String primaryUrl;
    private final String fallbackUrl; // "" — запасного домена нет
    /**
     * Volatile so a switch made on one thread is seen by the others. Once it equals fallbackUrl it
     * never returns to primaryUrl.
     */
    private volatile String baseUrl;  // активный домен (после failover — запасной)

    private final HttpClient http;
    private volatile String accessToken;

    public ApiClient(String baseUrl) {
        this(baseUrl, "");
    }

    public ApiClient(String baseUrl, String fallbackUrl) {
        // Only one trailing slash is removed. Paths are appended as they are, so they must start
        // with "/"; e.g. base "X/" plus "/api/me.php" gives "X/api/me.php".
        this.primaryUrl = trimSlash(baseUrl);
        // A null or blank mirror is stored as "", which canFallBack treats as having no mirror.
        this.fallbackUrl = (fallbackUrl == null || fallbackUrl.isBlank())
                ? "" : trimSlash(fallbackUrl);
        this.baseUrl = primaryUrl;
        this.http = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public boolean hasToken() {
        return accessToken != null && !accessToken.isBlank();
    }

    /** Активный на данный момент домен (основной или запасной). */
    public String baseUrl() {
        return baseUrl;
    }

    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Похоже ли сообщение/причина на «сайт недоступен» (домен/сеть), а не на ответ сервера. */
    private static boolean unreachable(Throwable error) {
        // exchange wraps network failures in ApiException with the original error as cause, so the
        // type is searched down the whole cause chain.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException
                    || t instanceof UnresolvedAddressException
                    || t instanceof ConnectException
                    || t instanceof NoRouteToHostException) {
                // Only resolve and connect failures count. Timeouts, HTTP errors and bad JSON
                // never trigger failover.
                return true;
            }
        }
        return false;
    }

    /** Можно ли переключиться на запасной домен (он есть и ещё не использован). */
    private boolean canFallBack() {
        // True only while still on the primary domain, so failover happens at most once per
        // client.
        return !fallbackUrl.isEmpty() && baseUrl.equals(primaryUrl);
    }

    /**
     * Если уже переключились на запасной домен, абсолютный URL на основном домене
     * переписываем на активный домен.
     */
    public String onActiveHost(String url) {
        // With primary P and mirror M, P + "/f/a.jar" becomes M + "/f/a.jar". Other URLs and
        // anything before failover pass through unchanged.
        if (baseUrl.equals(primaryUrl) || !url.startsWith(primaryUrl)) {
            return url;
        }
        return baseUrl + url.substring(primaryUrl.length());
    }

    public JsonObject post(String path, JsonObject body) throws IOException {
        return send(base -> HttpRequest.newBuilder()
                .uri(URI.create(base + path))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    public JsonObject get(String path) throws IOException {
        return send(base -> HttpRequest.newBuilder()
                .uri(URI.create(base + path))
                .timeout(TIMEOUT)
                .header("Accept", "application/json")
                .GET());
    }

    /** Скачать файл как байты; при недоступности основного домена — с запасного. */
    public byte[] getBytes(String url) throws IOException {
        try {
            return fetch(onActiveHost(url));
        } catch (IOException e) {
            // Only URLs on the primary domain are retried; anything else is rethrown as is.
            if (!unreachable(e) || !canFallBack() || !url.startsWith(primaryUrl)) {
                throw e;
            }
            // canFallBack held, so onActiveHost returned url unchanged and the mirror URL is built
            // from the original.
            byte[] bytes = fetch(fallbackUrl + url.substring(primaryUrl.length()));
            // Switched only after the mirror answered. If the mirror also fails, its error
            // propagates and later calls try the primary again.
            baseUrl = fallbackUrl; // failover: дальше весь трафик — на запасной домен
            return bytes;
        }
    }

    private byte[] fetch(String url) throws IOException {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(TIMEOUT)
                .GET()
                .build();
        HttpResponse<byte[]> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            // Keep the interrupt flag set for callers that check it.
            Thread.currentThread().interrupt();
            throw new IOException("Загрузка прервана", e);
        }
        // Redirects are disabled, so a 3xx also ends here as HTTP_3xx.
        if (response.statusCode() != 200) {
            throw new ApiException("HTTP_" + response.statusCode(), "Сервер ответил "
                    + response.statusCode() + " на " + url);
        }
        return response.body();
    }

    /**
     * Выполняет запрос против текущего домена; при недоступности сети переключается
     * на запасной зеркальный домен ровно один раз и повторяет.
     */
    private JsonObject send(Function<String, HttpRequest.Builder> request)
            throws IOException {
        try {
            // The function builds a fresh builder per domain, because exchange adds headers to it;
            // reusing one would carry the first attempt's headers into the retry.
            return exchange(request.apply(baseUrl));
        } catch (IOException e) {
            if (!unreachable(e) || !canFallBack()) {
                throw e;
            }
            JsonObject json = exchange(request.apply(fallbackUrl));
            // As in getBytes, the switch happens only after the mirror succeeded.
            baseUrl = fallbackUrl;
            return json;
        }
    }

    /** Один обмен с выбранным доменом; возвращает JSON-ответ. */
    private JsonObject exchange(HttpRequest.Builder builder) throws IOException {
        if (hasToken()) {
            // The token is read on every exchange, so setAccessToken affects the next request,
            // including the retry on the mirror.
            builder.header("Authorization", "Bearer " + accessToken);
        }
        HttpResponse<String> response;
        try {
            response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Запрос прерван", e);
        } catch (IOException e) {
            // This wrapping is why unreachable walks the cause chain.
            throw new ApiException("NETWORK", "Не удалось связаться с сервером: "
                    + e.getMessage(), e);
        }

        // Parsed before the status check so an error body can supply code and message. A non-JSON
        // error page yields BAD_RESPONSE, not HTTP_<status>.
        JsonObject json = parse(response.body(), response.statusCode());
        // Redirects are disabled, so a 3xx is an error too, not an empty success.
        if (response.statusCode() >= 300) {
            throw toException(response.statusCode(), json);
        }
        return json;
    }

    /**
     * Разбирает ответ. Пустое тело — пустой объект; если сервер вернул не JSON —
     * явный сбой с кодом ответа и отрывком тела.
     */
    private static JsonObject parse(String body, int status) throws IOException {
        if (body == null || body.isBlank()) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(body);
            // A JSON array or primitive is not an error; it yields an empty object.
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            throw new ApiException("BAD_RESPONSE", "Сайт ответил не JSON (код " + status
                    + "): " + excerpt(body), e);
        }
    }

    private static String excerpt(String body) {
        // Whitespace runs collapse to one space first; e.g. a 500-character page becomes its first
        // 200 characters plus "…".
        String flat = body.replaceAll("\\s+", " ").trim();
        return flat.length() > 200 ? flat.substring(0, 200) + "…" : flat;
    }

    private static ApiException toException(int status, JsonObject json) {
        String code = "HTTP_" + status;
        String message = "Сервер ответил " + status;
        // Without an "error" object the code stays HTTP_<status>, e.g. an empty 404 gives
        // "HTTP_404".
        if (json.has("error") && json.get("error").isJsonObject()) {
            JsonObject error = json.getAsJsonObject("error");
            if (error.has("code")) {
                code = error.get("code").getAsString();
            }
            if (error.has("message")) {
                message = error.get("message").getAsString();
            }
        }
        return new ApiException(code, message);
    }
}
