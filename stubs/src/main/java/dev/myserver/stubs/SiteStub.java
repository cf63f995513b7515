// Стоит вместо сайта сервера: API лаунчера (/api/*.php), страница входа, раздача сборки (/files/)
// и пакета обновления лаунчера. Учётная запись одна; состояние в памяти.
package dev.myserver.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import dev.myserver.shared.ClientManifest;
import dev.myserver.shared.ManifestCodec;
import dev.myserver.shared.ManifestEntry;
import dev.myserver.shared.SafePath;
import dev.myserver.shared.Sha256;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

final class SiteStub implements HttpHandler {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String PLAYER = "StubPlayer";

    /** Попытка входа: challenge и redirect от лаунчера, код — после подтверждения на странице входа. */
    private static final class Attempt {
        final String challenge;
        final String redirectUri;
        volatile String code;

        Attempt(String challenge, String redirectUri) {
            this.challenge = challenge;
            this.redirectUri = redirectUri;
        }
    }

    private final Path buildDir;
    private final PrivateKey key;
    private final String mc;
    private final String forge;
    private final String releaseVersion;
    private final byte[] releasePackage;
    private volatile String baseUrl;

    private final Map<String, Attempt> attempts = new ConcurrentHashMap<>();
    /** Выданные, ещё не обменянные коды. */
    private final Map<String, Attempt> codes = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    SiteStub(Path buildDir, PrivateKey key, String mc, String forge, String releaseVersion) throws IOException {
        this.buildDir = buildDir.toAbsolutePath().normalize();
        this.key = key;
        this.mc = mc;
        this.forge = forge;
        this.releaseVersion = releaseVersion;
        this.releasePackage = Jars.of(null, Map.of(
                "app/version", releaseVersion.getBytes(StandardCharsets.UTF_8),
                "README.txt", ("Стенд пакета лаунчера " + releaseVersion + "\n").getBytes(StandardCharsets.UTF_8)));
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Токен, выданный учётной записи стенда, — как сохранённая раньше сессия. */
    String issueToken() {
        String token = random(32);
        tokens.add(token);
        return token;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            try {
                switch (path) {
                    case "/api/launcher-start.php" -> start(ex);
                    case "/launcher/verify" -> verify(ex);
                    case "/api/launcher-status.php" -> status(ex);
                    case "/api/launcher-exchange.php" -> exchange(ex);
                    case "/api/me.php" -> me(ex);
                    case "/api/manifest.php" -> manifest(ex);
                    case "/api/join-ticket.php" -> joinTicket(ex);
                    case "/api/launcher-release.php" -> release(ex);
                    default -> {
                        if (path.startsWith("/files/")) {
                            file(ex, path.substring("/files/".length()));
                        } else if (path.equals(releasePath())) {
                            send(ex, 200, "application/zip", releasePackage);
                        } else {
                            error(ex, 404, "NOT_FOUND", "Нет такого адреса: " + path);
                        }
                    }
                }
            } catch (RuntimeException e) {
                error(ex, 400, "BAD_REQUEST", String.valueOf(e.getMessage()));
            } catch (GeneralSecurityException e) {
                error(ex, 500, "SERVER_ERROR", e.toString());
            }
        }
    }

    private void start(HttpExchange ex) throws IOException {
        JsonObject body = body(ex);
        String id = random(16);
        attempts.put(id, new Attempt(field(body, "codeChallenge"), field(body, "redirectUri")));
        JsonObject out = new JsonObject();
        out.addProperty("verificationUrl", baseUrl + "/launcher/verify?attempt=" + id);
        out.addProperty("attemptId", id);
        json(ex, 200, out);
    }

    /** Страница входа сайта: подтверждает попытку за игрока стенда и возвращает браузер в лаунчер. */
    private void verify(HttpExchange ex) throws IOException {
        Attempt attempt = attempts.get(String.valueOf(query(ex, "attempt")));
        if (attempt == null) {
            send(ex, 404, "text/html; charset=utf-8", "<p>Попытка входа не найдена.</p>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (attempt) {
            if (attempt.code == null) {
                attempt.code = random(32);
                codes.put(attempt.code, attempt);
            }
        }
        String separator = attempt.redirectUri.contains("?") ? "&" : "?";
        ex.getResponseHeaders().set("Location", attempt.redirectUri + separator + "code=" + attempt.code);
        ex.sendResponseHeaders(302, -1);
    }

    private void status(HttpExchange ex) throws IOException {
        Attempt attempt = attempts.get(String.valueOf(query(ex, "attempt")));
        if (attempt == null) {
            error(ex, 404, "ATTEMPT_NOT_FOUND", "Попытка входа не найдена");
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", attempt.code == null ? "pending" : "approved");
        if (attempt.code != null) {
            out.addProperty("code", attempt.code);
        }
        json(ex, 200, out);
    }

    private void exchange(HttpExchange ex) throws IOException {
        JsonObject body = body(ex);
        // Код одноразовый: снимается при первой попытке обмена.
        Attempt attempt = codes.remove(field(body, "code"));
        if (attempt == null) {
            error(ex, 400, "CODE_INVALID", "Код входа недействителен или уже использован");
            return;
        }
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                Sha256.newDigest().digest(field(body, "codeVerifier").getBytes(StandardCharsets.US_ASCII)));
        if (!challenge.equals(attempt.challenge)) {
            error(ex, 400, "PKCE_MISMATCH", "codeVerifier не соответствует codeChallenge");
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("accessToken", issueToken());
        out.addProperty("refreshToken", random(32));
        out.add("profile", profile());
        json(ex, 200, out);
    }

    private void me(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            return;
        }
        JsonObject out = new JsonObject();
        out.add("profile", profile());
        json(ex, 200, out);
    }

    private void manifest(HttpExchange ex) throws IOException, GeneralSecurityException {
        String text = ManifestCodec.write(currentManifest());
        JsonObject out = new JsonObject();
        out.add("manifest", JsonParser.parseString(text));
        out.addProperty("signature", sign(text.getBytes(StandardCharsets.UTF_8)));
        json(ex, 200, out);
    }

    private void joinTicket(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            return;
        }
        String buildId = field(body(ex), "clientBuildId");
        if (!buildId.equals(currentManifest().clientBuildId())) {
            error(ex, 409, "BUILD_OUTDATED", "Сборка клиента устарела, обновите её в лаунчере");
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("joinTicket", random(32));
        json(ex, 200, out);
    }

    private void release(HttpExchange ex) throws IOException, GeneralSecurityException {
        JsonObject out = new JsonObject();
        out.addProperty("version", releaseVersion);
        out.addProperty("downloadUrl", baseUrl + releasePath());
        out.addProperty("sha256", Sha256.ofBytes(releasePackage));
        out.addProperty("signature", sign(releasePackage));
        out.addProperty("sizeBytes", releasePackage.length);
        out.addProperty("mandatory", false);
        out.addProperty("releaseNotes", "Стенд: пакет лаунчера " + releaseVersion);
        json(ex, 200, out);
    }

    private void file(HttpExchange ex, String relative) throws IOException {
        Path file = SafePath.resolve(buildDir, relative);
        if (!Files.isRegularFile(file)) {
            error(ex, 404, "NOT_FOUND", "Нет файла сборки: " + relative);
            return;
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    private String releasePath() {
        return "/downloads/MyServerLauncher-" + releaseVersion + ".zip";
    }

    /** Манифест из папки сборки; config/ — файлы игрока (managed: false). */
    private ClientManifest currentManifest() throws IOException {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(buildDir)) {
            paths = walk.filter(Files::isRegularFile).sorted().toList();
        }
        List<ManifestEntry> entries = new ArrayList<>();
        StringBuilder content = new StringBuilder();
        for (Path file : paths) {
            String relative = buildDir.relativize(file).toString().replace('\\', '/');
            String sha256 = Sha256.ofFile(file);
            entries.add(new ManifestEntry(relative, sha256, Files.size(file), !relative.startsWith("config/"), true));
            content.append(relative).append(' ').append(sha256).append('\n');
        }
        String buildId = "build-" + Sha256.ofBytes(content.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 12);
        return new ClientManifest(ClientManifest.SUPPORTED_VERSION, buildId, mc, forge, "127.0.0.1", 25565,
                baseUrl + "/files/", Instant.now().toString(), entries);
    }

    private JsonObject profile() {
        JsonObject profile = new JsonObject();
        profile.addProperty("userId", "1");
        profile.addProperty("twitchLogin", "stubplayer");
        profile.addProperty("twitchDisplayName", "Stub Player");
        profile.addProperty("minecraftUsername", PLAYER);
        // UUID офлайн-режима сервера: из имени игрока.
        profile.addProperty("minecraftUuid",
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER).getBytes(StandardCharsets.UTF_8)).toString());
        profile.addProperty("role", "player");
        profile.addProperty("banned", false);
        return profile;
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7))) {
            return true;
        }
        error(ex, 401, "UNAUTHORIZED", "Токен не принят, войдите заново");
        return false;
    }

    private String sign(byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(key);
        signature.update(data);
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static String field(JsonObject body, String name) {
        if (!body.has(name) || !body.get(name).isJsonPrimitive()) {
            throw new IllegalArgumentException("Нет поля " + name);
        }
        return body.get(name).getAsString();
    }

    private static String query(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject out = new JsonObject();
        out.add("error", error);
        json(ex, status, out);
    }

    private static void json(HttpExchange ex, int status, JsonObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
    }
}
