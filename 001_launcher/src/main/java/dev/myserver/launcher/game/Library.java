package dev.myserver.launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Библиотека из version.json: путь под {@code libraries/}, откуда скачать и хэш.
 *
 * @param url  пустой или {@code null}, если скачивать неоткуда (её кладёт установщик Forge)
 * @param sha1 {@code null}, если хэш не указан
 */
public record Library(String name, String path, String url, String sha1) {

    /**
     * Разбирает запись библиотеки; {@code null}, если в {@code name} нет
     * координат вида {@code group:artifact:version[:classifier][@ext]}.
     */
    public static Library from(JsonObject entry) {
        String name = string(entry, "name");
        String[] parts = coordinates(name);
        if (parts == null) {
            return null;
        }
        JsonObject artifact = null;
        if (entry.has("downloads") && entry.getAsJsonObject("downloads").has("artifact")) {
            artifact = entry.getAsJsonObject("downloads").getAsJsonObject("artifact");
        }
        String path = string(artifact, "path");
        if (path == null || path.isBlank()) {
            // group/as/dirs/artifact/version/artifact-version[-classifier].ext
            path = parts[0].replace('.', '/') + "/" + parts[1] + "/" + parts[2] + "/"
                    + parts[1] + "-" + parts[2] + (parts[3] == null ? "" : "-" + parts[3]) + "." + parts[4];
        }
        String url = string(artifact, "url");
        String base = string(entry, "url");
        if (url == null && base != null && !base.isBlank()) {
            // Так пишет Forge: адрес репозитория Maven без пути.
            url = (base.endsWith("/") ? base : base + "/") + path;
        }
        return new Library(name, path, url, string(artifact, "sha1"));
    }

    public boolean downloadable() {
        return url != null && !url.isBlank();
    }

    /** Нативная библиотека в форме 1.19+: классификатор {@code natives-...}. */
    public boolean isNative() {
        String[] parts = coordinates(name);
        return parts != null && parts[3] != null && parts[3].startsWith("natives-");
    }

    /** Ключ без версии: {@code group:artifact[:classifier]}. */
    public String groupArtifactClassifier() {
        String[] parts = coordinates(name);
        if (parts == null) {
            return name;
        }
        return parts[0] + ":" + parts[1] + (parts[3] == null ? "" : ":" + parts[3]);
    }

    /** {group, artifact, version, classifier или null, ext} либо {@code null}. */
    private static String[] coordinates(String name) {
        if (name == null) {
            return null;
        }
        String ext = "jar";
        int at = name.indexOf('@');
        if (at >= 0) {
            ext = name.substring(at + 1);
            name = name.substring(0, at);
        }
        String[] parts = name.split(":", -1);
        if (parts.length < 3 || parts.length > 4 || ext.isBlank()) {
            return null;
        }
        for (String part : parts) {
            if (part.isBlank()) {
                return null;
            }
        }
        return new String[] {parts[0], parts[1], parts[2], parts.length == 4 ? parts[3] : null, ext};
    }

    private static String string(JsonObject object, String key) {
        if (object == null) {
            return null;
        }
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
