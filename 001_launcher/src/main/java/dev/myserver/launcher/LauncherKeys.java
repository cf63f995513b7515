package dev.myserver.launcher;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Значения, вшитые в лаунчер ресурсами, и их переопределение системными
 * свойствами при запуске.
 */
public final class LauncherKeys {

    private static final String BASE = "/dev/myserver/launcher/";
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();
    private static final String ABSENT = "\u0000absent";

    private LauncherKeys() {
    }

    /** Публичный ключ подписи манифеста; {@code null}, если его нет. */
    public static String manifestPublicKey() {
        String value = resource("dist-public.key", null);
        return value == null || value.isEmpty() ? null : value;
    }

    public static boolean isConfigured() {
        return manifestPublicKey() != null;
    }

    /** Версия лаунчера. */
    public static String version() {
        return resource("version", "0.0.0");
    }

    /** Адрес сайта. {@code -Dmyserver.site} перекрывает вшитый. */
    public static String siteUrl() {
        String override = System.getProperty("myserver.site");
        if (override != null && !override.isBlank()) {
            return override;
        }
        return resource("site.url", "http://127.0.0.1:8080");
    }

    /**
     * Запасной адрес сайта; пустая строка, если его нет.
     * {@code -Dmyserver.site.alt} перекрывает вшитый.
     */
    public static String siteUrlFallback() {
        String override = System.getProperty("myserver.site.alt");
        if (override != null && !override.isBlank()) {
            return override;
        }
        String value = resource("site.url.alt", "");
        return value == null ? "" : value.trim();
    }

    private static String resource(String name, String fallback) {
        String cached = CACHE.get(name);
        if (cached != null) {
            return ABSENT.equals(cached) ? fallback : cached;
        }
        String value = null;
        try (InputStream in = LauncherKeys.class.getResourceAsStream(BASE + name)) {
            if (in != null) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                if (!text.isEmpty()) {
                    value = text;
                }
            }
        } catch (Exception ignored) {
            // ресурс не прочитан — значение по умолчанию
        }
        CACHE.put(name, value == null ? ABSENT : value);
        return value == null ? fallback : value;
    }
}
