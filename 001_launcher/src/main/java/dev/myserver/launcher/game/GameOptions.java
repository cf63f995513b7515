package dev.myserver.launcher.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.myserver.shared.ClientManifest;
import dev.myserver.shared.ManifestEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns the packs shipped in the build on inside {@code options.txt}.
 *
 * <p>Minecraft stores the pack state in two options:
 *
 * <pre>
 *   resourcePacks:["vanilla", "file/pack.zip"]
 *   incompatibleResourcePacks:[...]
 * </pre>
 *
 * <p>Enabling a pack means putting it into the first list and taking it out
 * of the second.
 *
 * <p>{@code options.txt} is Minecraft's file, not ours. The rewrite keeps every
 * line it does not understand, touches nothing but these two keys, and leaves
 * the file untouched when nothing changes.
 */
public final class GameOptions {

    private static final String FILE_NAME = "options.txt";
    private static final String ENABLED_KEY = "resourcePacks:";
    private static final String INCOMPATIBLE_KEY = "incompatibleResourcePacks:";

    /** Folder of the build that holds the packs, folder and zip alike. */
    private static final String PACK_ROOT = "resourcepacks/";

    /** How a pack file is named inside the options list. */
    private static final String FILE_PREFIX = "file/";

    private GameOptions() {}

    // ==== Minecraft entry point =============================================

    /**
     * Enables every pack the build ships. Other entries already in the lists
     * are left alone.
     */
    public static void enableShippedPacks(Path gameDir, ClientManifest manifest) throws IOException {
        // With no shipped packs there is nothing to add or remove, so the options file is not even
        // read.
        List<String> shipped = shippedPacks(manifest);
        if (shipped.isEmpty()) {
            return;
        }
        Path file = gameDir.resolve(FILE_NAME);
        if (!Files.isRegularFile(file)) {
            // No options.txt yet: nothing is written until the game has created one.
            return;
        }

        String original = Files.readString(file, StandardCharsets.UTF_8);
        String rewritten = withPacksEnabled(original, shipped);
        // Writing only on a real change keeps the file byte for byte as it was when every shipped
        // pack is already enabled.
        if (!rewritten.equals(original)) {
            Files.writeString(file, rewritten, StandardCharsets.UTF_8);
        }
    }

    /**
     * The pack names shipped in the build: the folder or file right under
     * {@code resourcepacks/}.
     */
    static List<String> shippedPacks(ClientManifest manifest) {
        // A LinkedHashSet keeps manifest order and collapses the many files of one pack:
        // "resourcepacks/Foo/pack.mcmeta" and "resourcepacks/Foo/assets/a.png" both give "Foo",
        // and "resourcepacks/bar.zip" gives "bar.zip".
        Set<String> names = new LinkedHashSet<>();
        for (ManifestEntry entry : manifest.files()) {
            String path = entry.path();
            if (!path.startsWith(PACK_ROOT)) {
                continue;
            }
            String rest = path.substring(PACK_ROOT.length());
            int slash = rest.indexOf('/');
            String pack = slash < 0 ? rest : rest.substring(0, slash);
            // A path of just "resourcepacks/" or one with a double slash gives an empty name,
            // which is not a pack.
            if (!pack.isBlank()) {
                names.add(pack);
            }
        }
        return new ArrayList<>(names);
    }

    // ==== The rewrite ======================================================

    /**
     * Returns {@code text} with the shipped packs enabled. Every other line is
     * returned as it was, including its line ending.
     */
    static String withPacksEnabled(String text, List<String> shipped) {
        // The -1 limit keeps trailing empty pieces, so a final "\n" comes back after the join;
        // without it the last newline would be lost.
        String[] lines = text.split("\n", -1);
        boolean enabledSeen = false;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Splitting on "\n" leaves the "\r" of CRLF lines on each piece. It is stripped before
            // the key match and put back after the rewrite.
            String ending = line.endsWith("\r") ? "\r" : "";
            String body = line.substring(0, line.length() - ending.length());

            if (body.startsWith(ENABLED_KEY)) {
                enabledSeen = true;
                JsonArray list = parseArray(body.substring(ENABLED_KEY.length()));
                // An unparsable list is left as written, but it still counts as seen, so no second
                // resourcePacks line is appended.
                if (list != null) {
                    lines[i] = ENABLED_KEY + add(list, shipped) + ending;
                }
            } else if (body.startsWith(INCOMPATIBLE_KEY)) {
                JsonArray list = parseArray(body.substring(INCOMPATIBLE_KEY.length()));
                if (list != null) {
                    lines[i] = INCOMPATIBLE_KEY + remove(list, shipped) + ending;
                }
            }
        }

        String result = String.join("\n", lines);
        if (!enabledSeen) {
            // There is no line to rewrite, so one is appended, separated from
            // what is there by the newline the file may lack.
            JsonArray list = new JsonArray();
            // A new list starts with "vanilla" so the default pack stays enabled under the shipped
            // ones.
            list.add("vanilla");
            String line = ENABLED_KEY + add(list, shipped);
            result = result.isEmpty() || result.endsWith("\n")
                ? result + line + "\n"
                : result + "\n" + line + "\n";
        }
        return result;
    }

    private static String add(JsonArray list, List<String> shipped) {
        // Existing entries keep their place and shipped packs go to the end, each once:
        // ["vanilla","file/a.zip"] with shipped [a.zip, b] gives
        // ["vanilla","file/a.zip","file/b"].
        Set<String> enabled = new LinkedHashSet<>();
        for (JsonElement element : list) {
            enabled.add(element.getAsString());
        }
        for (String pack : shipped) {
            enabled.add(FILE_PREFIX + pack);
        }
        // Gson prints compact JSON, so a list written as ["vanilla", "file/x"] comes back as
        // ["vanilla","file/x"] even when no entry changes.
        return toArray(enabled).toString();
    }

    private static String remove(JsonArray list, List<String> shipped) {
        // Going through a set also collapses repeated entries in the incompatible list.
        Set<String> kept = new LinkedHashSet<>();
        for (JsonElement element : list) {
            kept.add(element.getAsString());
        }
        for (String pack : shipped) {
            kept.remove(FILE_PREFIX + pack);
        }
        return toArray(kept).toString();
    }

    private static JsonArray toArray(Set<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    /** {@code null} for a line that is not a list of strings - it is left alone. */
    private static JsonArray parseArray(String value) {
        try {
            JsonElement parsed = JsonParser.parseString(value.trim());
            if (!parsed.isJsonArray()) {
                return null;
            }
            for (JsonElement element : parsed.getAsJsonArray()) {
                // Every element must be a JSON string, because add and remove read each one with
                // getAsString.
                if (!(element instanceof JsonPrimitive primitive) || !primitive.isString()) {
                    return null;
                }
            }
            return parsed.getAsJsonArray();
        } catch (RuntimeException badJson) {
            return null;
        }
    }
}
