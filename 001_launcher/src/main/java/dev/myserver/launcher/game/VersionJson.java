package dev.myserver.launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers over a Minecraft version.json with support for inheritsFrom.
 *
 * Forge's version JSON inherits from the vanilla version JSON and adds
 * Forge libraries, arguments and its mainClass. So to get a working
 * state we have to merge parent + child. We do it lazily by keeping both
 * objects and walking the chain.
 */
public final class VersionJson {

    private final JsonObject root;
    /**
     * Every getter except inheritsFrom falls back along this chain when its own root lacks the
     * key.
     */
    private final VersionJson parent; // null for the base

    private VersionJson(JsonObject root, VersionJson parent) {
        this.root = root;
        this.parent = parent;
    }

    /** Parses a version.json with no parent. For the vanilla version use this. */
    public static VersionJson parse(byte[] rawJson) {
        // The bytes are decoded as UTF-8 whatever the platform charset is.
        return parse(new String(rawJson, StandardCharsets.UTF_8), null);
    }

    /** Parses a version.json that inherits from 'parent'. For Forge use this. */
    public static VersionJson parse(String json, VersionJson parent) {
        JsonElement el = JsonParser.parseString(json);
        if (!el.isJsonObject()) {
            throw new IllegalArgumentException("version.json должен быть объектом");
        }
        return new VersionJson(el.getAsJsonObject(), parent);
    }

    /** Returns a new VersionJson with parent attached. */
    public VersionJson withParent(VersionJson parent) {
        // The new object shares the same root JsonObject, so changes to that object show up in
        // both.
        return new VersionJson(root, parent);
    }

    public String id() { return str("id"); }

    public String inheritsFrom() {
        // This reads only this level, never the parent.
        return root.has("inheritsFrom") ? root.get("inheritsFrom").getAsString() : null;
    }

    public String mainClass() {
        // A child's mainClass overrides the parent's. For Forge over vanilla, the Forge class
        // wins.
        if (root.has("mainClass")) return root.get("mainClass").getAsString();
        return parent != null ? parent.mainClass() : null;
    }

    public String assetIndexId() {
        if (root.has("assetIndex")) {
            return root.getAsJsonObject("assetIndex").get("id").getAsString();
        }
        return parent != null ? parent.assetIndexId() : null;
    }

    public JsonObject assetIndex() {
        if (root.has("assetIndex")) return root.getAsJsonObject("assetIndex");
        return parent != null ? parent.assetIndex() : null;
    }

    /** Returns the 'client' download entry. */
    public JsonObject clientDownload() {
        if (root.has("downloads") && root.getAsJsonObject("downloads").has("client")) {
            return root.getAsJsonObject("downloads").getAsJsonObject("client");
        }
        return parent != null ? parent.clientDownload() : null;
    }

    public int requiredJavaMajor() {
        if (root.has("javaVersion")) {
            JsonObject jv = root.getAsJsonObject("javaVersion");
            return jv.get("majorVersion").getAsInt();
        }
        // 17 applies only when no level declares javaVersion.
        return parent != null ? parent.requiredJavaMajor() : 17; // safe default
    }

    public String versionType() {
        if (root.has("type")) return root.get("type").getAsString();
        return parent != null ? parent.versionType() : "release";
    }

    /**
     * All libraries from the whole inheritsFrom chain, filtered by their rules.
     * Child libraries come first, then the parent's. Duplicates
     * (group:artifact:classifier) are dropped with the child version winning.
     */
    public List<Library> libraries() {
        List<Library> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        collectLibraries(out, seen);
        return out;
    }

    private void collectLibraries(List<Library> out, Set<String> seen) {
        if (root.has("libraries")) {
            for (JsonElement e : root.getAsJsonArray("libraries")) {
                if (!e.isJsonObject()) continue;
                JsonObject obj = e.getAsJsonObject();
                // Libraries are filtered with an empty feature set, so rules that require a
                // feature never match here.
                if (!Rules.allows(obj.get("rules"), Set.of())) continue;
                Library lib = Library.from(obj);
                // Entries that Library.from rejects are skipped silently.
                if (lib == null) continue;
                if (seen.add(lib.groupArtifactClassifier())) {
                    out.add(lib);
                }
            }
        }
        // The parent is walked after the child, so 'seen' already holds the
        // child's entries and the parent's duplicates are skipped.
        if (parent != null) {
            parent.collectLibraries(out, seen);
        }
    }

    /**
     * Returns a flat list of JVM or game arguments, parent's first. Plain
     * string entries are taken as they are; object entries are taken only
     * when their rules allow the given features.
     *
     * @param side 'jvm' or 'game'
     */
    public List<String> arguments(String side, Set<String> features) {
        List<String> out = new ArrayList<>();
        // The parent's arguments go first, so vanilla's come before Forge's, and repeats are kept.
        if (parent != null) {
            out.addAll(parent.arguments(side, features));
        }
        if (!root.has("arguments")) return out;
        JsonObject args = root.getAsJsonObject("arguments");
        if (!args.has(side)) return out;

        for (JsonElement e : args.getAsJsonArray(side)) {
            // Plain string entries carry no rules and are always included.
            if (e.isJsonPrimitive()) {
                out.add(e.getAsString());
                continue;
            }
            if (!e.isJsonObject()) continue;
            JsonObject entry = e.getAsJsonObject();
            if (!Rules.allows(entry.get("rules"), features)) continue;
            JsonElement value = entry.get("value");
            // A rule entry's value is either one string or an array, and the array is flattened in
            // its own order.
            if (value.isJsonPrimitive()) {
                out.add(value.getAsString());
            } else if (value.isJsonArray()) {
                for (JsonElement v : value.getAsJsonArray()) {
                    out.add(v.getAsString());
                }
            }
        }
        return out;
    }

    private String str(String key) {
        if (root.has(key)) return root.get(key).getAsString();
        return parent != null ? parent.str(key) : null;
    }

    @Override
    public String toString() {
        // Only two levels are shown, even for a longer chain.
        return "VersionJson{" + id() + (parent != null ? " <- " + parent.id() : "") + "}";
    }
}
