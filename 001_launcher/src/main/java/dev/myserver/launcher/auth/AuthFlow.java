package dev.myserver.launcher.auth;

import com.google.gson.JsonObject;

import dev.myserver.launcher.Browser;
import dev.myserver.launcher.Log;
import dev.myserver.launcher.api.ApiClient;
import dev.myserver.launcher.api.ApiException;
import dev.myserver.launcher.api.Profile;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Вход через сайт и loopback PKCE.
 *
 * <ol>
 *   <li>Поднять {@link LoopbackServer}.</li>
 *   <li>Создать PKCE-пару и отправить на side challenge, наш redirect, версию лаунчера и имя устройства.</li>
 *   <li>Открыть {@code verificationUrl} в браузере.</li>
 *   <li>Дождаться кода: на loopback или опросом сайта.</li>
 *   <li>Отдать код вместе с verifier на exchange — получить accessToken.</li>
 * </ol>
 */
public final class AuthFlow {

    /** Как долго ждём возврата пользователя с сайта. */
    private static final int WAIT_MINUTES = 5;

    private final ApiClient api;
    private final TokenStore tokens;
    private final String launcherVersion;

    public AuthFlow(ApiClient api, TokenStore tokens, String launcherVersion) {
        this.api = api;
        this.tokens = tokens;
        this.launcherVersion = launcherVersion;
    }

    /**
     * Полный цикл входа. {@code onVerificationUrl} вызывается, как только сервер
     * вернул ссылку — до открытия браузера, чтобы UI мог её показать для ручного
     * копирования, если авто-открытие не сработает.
     *
     * @return профиль вошедшего игрока
     * @throws ApiException AUTH_* при отказе/таймауте
     */
    public Profile signIn(Consumer<String> onVerificationUrl)
            throws IOException {
        // try-with-resources closes the loopback server on every exit, including timeout and
        // errors.
        try (LoopbackServer server = LoopbackServer.start()) {
            Log.info("вход: локальный сервер слушает {}", server.redirectUri());

            // Only the challenge goes out at start; the verifier stays in memory until the
            // exchange.
            Pkce pkce = Pkce.generate();
            JsonObject startBody = new JsonObject();
            startBody.addProperty("codeChallenge", pkce.challenge());
            startBody.addProperty("redirectUri", server.redirectUri());
            startBody.addProperty("launcherVersion", launcherVersion);
            startBody.addProperty("deviceLabel", deviceLabel());

            JsonObject started = api.post("/api/launcher-start.php", startBody);
            if (!started.has("verificationUrl")) {
                throw new ApiException("BAD_RESPONSE", "Сервер не вернул ссылку для входа");
            }
            String verificationUrl = started.get("verificationUrl").getAsString();
            // attemptId is optional; without it only the loopback path can deliver the code.
            String attemptId = started.has("attemptId")
                    ? started.get("attemptId").getAsString() : null;
            Log.info("вход: сайт вернул ссылку {}", verificationUrl);

            // Called before Browser.open so the link is shown even if opening the browser fails.
            if (onVerificationUrl != null) {
                onVerificationUrl.accept(verificationUrl);
            }
            Browser.open(verificationUrl);
            Log.info("вход: браузер открыт, ждём возврата до {} минут", WAIT_MINUTES);

            String code = awaitCode(server, attemptId);

            JsonObject exchangeBody = new JsonObject();
            exchangeBody.addProperty("code", code);
            exchangeBody.addProperty("codeVerifier", pkce.verifier());

            Log.info("вход: код получен, меняем на токен");
            JsonObject result = api.post("/api/launcher-exchange.php", exchangeBody);
            String accessToken = result.get("accessToken").getAsString();
            String refreshToken = result.has("refreshToken")
                    ? result.get("refreshToken").getAsString() : null;

            // Saved before being set on the client. If saving throws, the client keeps no token
            // and no profile is returned.
            tokens.save(accessToken, refreshToken);
            api.setAccessToken(accessToken);
            Log.info("вход: успешно, токен сохранён");

            return Profile.from(result.getAsJsonObject("profile"));
        }
    }

    /** Сколько ждём loopback перед очередным опросом сайта. */
    private static final long POLL_INTERVAL_MS = 2000L;

    private String awaitCode(LoopbackServer server, String attemptId) throws IOException {
        // 5 minutes = 300000 ms. The deadline is checked only at the loop top, so the last status
        // request can run past it.
        long deadline = System.currentTimeMillis() + WAIT_MINUTES * 60_000L;
        boolean pollingReported = false;

        while (System.currentTimeMillis() < deadline) {
            // 1) Главный путь — loopback: стучится сам браузер.
            try {
                String code = server.awaitCode(POLL_INTERVAL_MS,
                        TimeUnit.MILLISECONDS);
                Log.info("вход: код пришёл от браузера");
                return code;
            } catch (TimeoutException notYet) {
                // пусто в прослушке — переходим к опросу сайта
            } catch (Exception e) {
                Log.error("вход: локальный сервер сообщил об ошибке", e);
                throw new ApiException("AUTH_FAILED", "Вход не удался", e);
            }

            // 2) Запасной путь — опрос сайта по attemptId.
            if (attemptId == null) {
                // Without attemptId each pass is just another 2 s loopback wait.
                continue;
            }
            try {
                JsonObject status = api.get("/api/launcher-status.php?attempt="
                        + URLEncoder.encode(attemptId,
                                StandardCharsets.UTF_8));
                String state = status.has("status")
                        ? status.get("status").getAsString() : "unknown";
                // "approved" without a code keeps waiting.
                if ("approved".equals(state) && status.has("code")) {
                    Log.info("вход: код получен опросом сайта (браузер не вернулся)");
                    return status.get("code").getAsString();
                }
                // Logged once, not on every 2 s poll.
                if (!pollingReported && "pending".equals(state)) {
                    pollingReported = true;
                    Log.info("вход: ждём подтверждения в браузере");
                }
            } catch (IOException pollError) {
                // одиночный сбой сети — не фатально, просто продолжим ждать
                Log.info("вход: опрос сайта не удался ({}), продолжаем ждать",
                        pollError.getMessage());
            }
        }
        Log.info("вход: время ожидания истекло");
        throw new ApiException("AUTH_TIMEOUT",
                "Вход не был завершён за " + WAIT_MINUTES + " минут");
    }

    /**
     * Восстановить сессию при запуске: взять сохранённый токен и спросить side, жив ли
     * он. Токен недействителен — возвращаем {@code null}, и пользователь заходит заново.
     *
     * @return профиль, либо {@code null} если входа ещё не было или токен мёртв
     */
    public Profile restore() throws IOException {
        Optional<String> saved = tokens.loadAccessToken();
        if (saved.isEmpty()) {
            return null;
        }
        api.setAccessToken(saved.get());
        try {
            JsonObject me = api.get("/api/me.php");
            return Profile.from(me.getAsJsonObject("profile"));
        } catch (ApiException e) {
            // Only a rejected token is forgotten. Other errors propagate and the saved token is
            // kept for the next start.
            if (e.isUnauthorized()) {
                // Токен не принят — забываем его, нужен новый вход.
                tokens.clear();
                api.setAccessToken(null);
                return null;
            }
            throw e;
        }
    }

    /** Выйти из аккаунта: забыть токен и стереть его с диска. */
    public void signOut() {
        tokens.clear();
        api.setAccessToken(null);
    }

    private static String deviceLabel() {
        // COMPUTERNAME is set on Windows, HOSTNAME in some Unix environments. The label has the
        // form "<host> / <os.name>".
        String host = System.getenv("COMPUTERNAME");
        if (host == null || host.isBlank()) {
            host = System.getenv("HOSTNAME");
        }
        if (host == null || host.isBlank()) {
            host = "ПК";
        }
        return host + " / " + System.getProperty("os.name", "неизвестная ОС");
    }
}
