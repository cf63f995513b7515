package dev.myserver.shared;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Манифест клиентской сборки.
 *
 * <p>Инварианты, за которые конструктор отвечает сам (поэтому потребители верят
 * объекту, а не проверяют его заново):
 * <ul>
 *   <li>{@code manifestVersion} равна {@link #SUPPORTED_VERSION};</li>
 *   <li>все идентификаторы непустые, порт в диапазоне 1–65535;</li>
 *   <li>{@code baseUrl} — https, либо http только на localhost/127.0.0.1;</li>
 *   <li>в списке файлов нет пустых записей и дубликатов путей (сравнение без учёта
 *       регистра — важно для Windows/NTFS);</li>
 *   <li>каждый path/sha256/size проходят валидацию {@link ManifestEntry};</li>
 *   <li>список {@code files} неизменяем ({@link List#copyOf}).</li>
 * </ul>
 */
public final class ClientManifest {

    /** Единственная поддерживаемая версия схемы. */
    public static final int SUPPORTED_VERSION = 1;

    private final int manifestVersion;
    private final String clientBuildId;
    private final String minecraftVersion;
    private final String forgeVersion;
    private final String serverAddress;
    private final int serverPort;
    private final String baseUrl;
    private final String generatedAt;
    private final List<ManifestEntry> files;

    public ClientManifest(int manifestVersion,
                          String clientBuildId,
                          String minecraftVersion,
                          String forgeVersion,
                          String serverAddress,
                          int serverPort,
                          String baseUrl,
                          String generatedAt,
                          List<ManifestEntry> files) {
        // The version is checked before any other field, so a manifest of an unknown schema fails
        // on its version rather than on some field it may lack.
        if (manifestVersion != SUPPORTED_VERSION) {
            throw new IllegalArgumentException(
                    "Неподдерживаемая версия манифеста: " + manifestVersion
                            + " (ожидается " + SUPPORTED_VERSION + ")");
        }
        this.manifestVersion = manifestVersion;
        this.clientBuildId = require(clientBuildId, "clientBuildId");
        this.minecraftVersion = require(minecraftVersion, "minecraftVersion");
        this.forgeVersion = require(forgeVersion, "forgeVersion");
        this.serverAddress = require(serverAddress, "serverAddress");
        this.baseUrl = requireHttpsOrLocal(baseUrl);
        // Null becomes an empty string, so generatedAt() never returns null and the codec always
        // has a value to write.
        this.generatedAt = generatedAt == null ? "" : generatedAt; // метка времени не обязательна
        // Both ends are inclusive: 0 and 65536 are rejected, 1 and 65535 pass.
        if (serverPort < 1 || serverPort > 65535) {
            throw new IllegalArgumentException("serverPort вне диапазона: " + serverPort);
        }
        this.serverPort = serverPort;

        if (files == null) {
            throw new IllegalArgumentException("files обязателен");
        }
        Set<String> seen = new HashSet<>();
        // An empty list passes. The null check comes first, so a null entry gives this message
        // rather than a NullPointerException from path().
        for (ManifestEntry entry : files) {
            if (entry == null) {
                throw new IllegalArgumentException("В files есть пустая запись");
            }
            // Регистр игнорируем: на Windows/NTFS "Mod.jar" и "mod.jar" — один файл.
            if (!seen.add(entry.path().toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("Путь встречается дважды: " + entry.path());
            }
        }
        // The list is copied only after every entry has passed, so later changes to the caller's
        // list do not reach the manifest.
        this.files = List.copyOf(files);
    }

    /**
     * A whitespace-only value counts as missing. The value is returned as given, untrimmed.
     */
    private static String require(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " обязателен");
        }
        return value;
    }

    /** https принимаем всегда; http — только на localhost. */
    private static String requireHttpsOrLocal(String url) {
        String value = require(url, "baseUrl");
        if (value.startsWith("https://")) {
            return value;
        }
        if (value.startsWith("http://127.0.0.1") || value.startsWith("http://localhost")) {
            return value;
        }
        throw new IllegalArgumentException(
                "baseUrl должен быть https (http допустим только локально): " + value);
    }

    public int manifestVersion() {
        return manifestVersion;
    }

    public String clientBuildId() {
        return clientBuildId;
    }

    public String minecraftVersion() {
        return minecraftVersion;
    }

    public String forgeVersion() {
        return forgeVersion;
    }

    public String serverAddress() {
        return serverAddress;
    }

    public int serverPort() {
        return serverPort;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public String generatedAt() {
        return generatedAt;
    }

    public List<ManifestEntry> files() {
        return Collections.unmodifiableList(files);
    }

    /**
     * URL, по которому качается файл: {@code <baseUrl>/<path>} с кодированием
     * каждого сегмента пути.
     */
    public String downloadUrlFor(ManifestEntry entry) {
        // Only one trailing slash is dropped. For example, ".../files/" with path "mods/a b.jar"
        // gives ".../files/mods/a%20b.jar".
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        StringBuilder url = new StringBuilder(base);
        for (String segment : entry.path().split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            url.append('/').append(encodePathSegment(segment));
        }
        return url.toString();
    }

    /**
     * Segments are encoded one by one so '/' stays a separator. A literal '+' is already "%2B"
     * after encode, so the replace touches only spaces.
     */
    static String encodePathSegment(String segment) {
        // URLEncoder даёт форму query-string: пробел → '+', а в пути URL '+' означал бы
        // буквальный плюс. Приводим к %20.
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Суммарный размер файлов по данным манифеста. */
    public long totalBytes() {
        // Sizes are never negative, and an empty list gives 0.
        long sum = 0;
        for (ManifestEntry entry : files) {
            sum += entry.size();
        }
        return sum;
    }

    @Override
    public String toString() {
        return "ClientManifest{build=" + clientBuildId
                + ", mc=" + minecraftVersion
                + ", forge=" + forgeVersion
                + ", files=" + files.size() + "}";
    }
}
