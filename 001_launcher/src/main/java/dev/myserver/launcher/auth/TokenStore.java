package dev.myserver.launcher.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

/**
 * Хранение токена авторизации на диске.
 *
 * <p>Храним только то, что нужно для восстановления сессии: access-токен и refresh,
 * если side его вернёт. Файл по возможности доступен только владельцу (0600).
 */
public final class TokenStore {

    private final Path file;

    public TokenStore(Path file) {
        this.file = file;
    }

    public Optional<String> loadAccessToken() {
        // A missing key maps to null, which Optional.map turns into empty.
        return load().map(json -> json.has("accessToken")
                ? json.get("accessToken").getAsString() : null);
    }

    public Optional<String> loadRefreshToken() {
        return load().map(json -> json.has("refreshToken")
                ? json.get("refreshToken").getAsString() : null);
    }

    private Optional<JsonObject> load() {
        // No file means no session yet.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            JsonElement parsed = JsonParser.parseString(text);
            return parsed.isJsonObject()
                    ? Optional.of(parsed.getAsJsonObject()) : Optional.empty();
        } catch (IOException | RuntimeException e) {
            // Битый файл — не причина падать; считаем, что сессии нет.
            return Optional.empty();
        }
    }

    public void save(String accessToken, String refreshToken) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("accessToken", accessToken);
        // The key is omitted when null, so loadRefreshToken then returns empty.
        if (refreshToken != null) {
            json.addProperty("refreshToken", refreshToken);
        }
        // Creates the parent directories on first save.
        Files.createDirectories(file.getParent());
        Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
        // Runs after every write, since writing may recreate the file with default permissions.
        restrictPermissions();
    }

    public void clear() {
        try {
            // A missing file is not an error. A failed delete is ignored, so the token can stay on
            // disk.
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // Не удалось удалить — игнорируем.
        }
    }

    /** Только владелец: 0600. Где POSIX-прав нет, права не меняем. */
    private void restrictPermissions() {
        try {
            Set<PosixFilePermission> ownerOnly = EnumSet.of(
                    PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
            // 0600: read and write for the owner only.
            Files.setPosixFilePermissions(file, ownerOnly);
        } catch (UnsupportedOperationException | IOException ignored) {
            // Файловая система без POSIX-прав (например, Windows).
        }
    }
}
