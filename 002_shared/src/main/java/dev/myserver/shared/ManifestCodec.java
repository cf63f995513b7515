/*
 * Converts between manifest JSON text and ClientManifest using Gson. Parsing checks only the JSON
 * shape: each field must be present and of the right JSON type, and each element of files becomes
 * a ManifestEntry. Version, port range, paths, hash format and duplicate paths are left to the
 * ManifestEntry and ClientManifest constructors, so every problem surfaces as
 * IllegalArgumentException. Writing goes the other way, emitting every field, defaults included.
 * The field helpers take an index: a value of zero or more prefixes errors with "files[i]: ", and
 * -1 marks a root-level field.
 */
package dev.myserver.shared;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Разбор {@link ClientManifest} из JSON и сериализация обратно в JSON.
 *
 * <p>Сообщения об ошибках разбора записей несут индекс проблемного файла, чтобы было
 * видно, какая запись битая.
 */
public final class ManifestCodec {

    /**
     * Only static methods; no instances.
     */
    private ManifestCodec() {
    }

    /** Разбирает и валидирует сырой JSON манифеста в UTF-8. */
    public static ClientManifest parse(byte[] json) {
        // The bytes are decoded as UTF-8 before parsing; malformed sequences become replacement
        // characters rather than an error.
        return parse(new String(json, StandardCharsets.UTF_8));
    }

    public static ClientManifest parse(String json) {
        JsonObject root;
        try {
            JsonElement el = JsonParser.parseString(json);
            // This exception is not a JsonSyntaxException, so it passes through the catch below
            // unchanged.
            if (!el.isJsonObject()) {
                throw new IllegalArgumentException("Манифест должен быть JSON-объектом");
            }
            root = el.getAsJsonObject();
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException("Манифест не является корректным JSON", e);
        }

        List<ManifestEntry> files = new ArrayList<>();
        // Files are parsed before the root fields, so a broken entry is reported even when a root
        // field is also missing.
        JsonElement filesEl = root.get("files");
        if (filesEl == null || !filesEl.isJsonArray()) {
            throw new IllegalArgumentException("В манифесте нет массива files");
        }
        JsonArray array = filesEl.getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            JsonElement item = array.get(i);
            if (!item.isJsonObject()) {
                throw new IllegalArgumentException("files[" + i + "] не является объектом");
            }
            JsonObject o = item.getAsJsonObject();
            files.add(new ManifestEntry(
                    string(o, "path", i),
                    string(o, "sha256", i).toLowerCase(Locale.ROOT),
                    number(o, "size", i),
                    bool(o, "managed", true),
                    bool(o, "required", true)));
        }

        return new ClientManifest(
                (int) number(root, "manifestVersion", -1),
                string(root, "clientBuildId", -1),
                string(root, "minecraftVersion", -1),
                string(root, "forgeVersion", -1),
                string(root, "serverAddress", -1),
                (int) number(root, "serverPort", -1),
                string(root, "baseUrl", -1),
                optionalString(root, "generatedAt"),
                files);
    }

    /**
     * Сериализует манифест в JSON; записи {@code files} идут в том порядке, что в
     * {@link ClientManifest#files()}.
     */
    public static String write(ClientManifest manifest) {
        JsonObject root = new JsonObject();
        root.addProperty("manifestVersion", manifest.manifestVersion());
        root.addProperty("clientBuildId", manifest.clientBuildId());
        root.addProperty("minecraftVersion", manifest.minecraftVersion());
        root.addProperty("forgeVersion", manifest.forgeVersion());
        root.addProperty("serverAddress", manifest.serverAddress());
        root.addProperty("serverPort", manifest.serverPort());
        root.addProperty("baseUrl", manifest.baseUrl());
        // generatedAt is always written, as "" when the source had none.
        root.addProperty("generatedAt", manifest.generatedAt());
        JsonArray files = new JsonArray();
        for (ManifestEntry e : manifest.files()) {
            JsonObject o = new JsonObject();
            o.addProperty("path", e.path());
            o.addProperty("sha256", e.sha256());
            o.addProperty("size", e.size());
            o.addProperty("managed", e.managed());
            o.addProperty("required", e.required());
            files.add(o);
        }
        root.add("files", files);
        // The result is compact JSON with no indentation.
        return root.toString();
    }

    private static String string(JsonObject o, String key, int idx) {
        JsonElement el = o.get(key);
        // Only JSON strings pass; a number such as 5 is rejected even though getAsString would
        // turn it into text.
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(where(idx) + "поле " + key + " отсутствует или не строка");
        }
        return el.getAsString();
    }

    private static String optionalString(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el == null || el.isJsonNull() || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()
                ? "" : el.getAsString();
    }

    private static long number(JsonObject o, String key, int idx) {
        JsonElement el = o.get(key);
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException(where(idx) + "поле " + key + " отсутствует или не число");
        }
        return el.getAsLong();
    }

    /**
     * Anything other than a JSON boolean, including the string "true", yields the default.
     */
    private static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement el = o.get(key);
        return el == null || el.isJsonNull() || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isBoolean()
                ? def : el.getAsBoolean();
    }

    private static String where(int idx) {
        // For example, -1 gives "" and 2 gives "files[2]: ".
        return idx < 0 ? "" : "files[" + idx + "]: ";
    }
}
