package dev.myserver.launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Списки правил Mojang ("rules") у библиотек и аргументов version.json.
 */
public final class Rules {

    private Rules() {
    }

    /**
     * Без правил всё разрешено; иначе исходно запрещено, и каждое подходящее
     * правило разрешает или запрещает по своему {@code action} — решает последнее.
     */
    public static boolean allows(JsonElement rules, Set<String> features) {
        if (rules == null || !rules.isJsonArray()) {
            return true;
        }
        boolean allowed = false;
        for (JsonElement element : rules.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject rule = element.getAsJsonObject();
            if (matches(rule, features)) {
                allowed = rule.has("action") && "allow".equals(rule.get("action").getAsString());
            }
        }
        return allowed;
    }

    private static boolean matches(JsonObject rule, Set<String> features) {
        if (rule.has("os") && !osMatches(rule.getAsJsonObject("os"))) {
            return false;
        }
        if (rule.has("features")) {
            // Признак должен быть в наборе ровно тогда, когда правило требует true.
            for (Map.Entry<String, JsonElement> feature : rule.getAsJsonObject("features").entrySet()) {
                if (features.contains(feature.getKey()) != feature.getValue().getAsBoolean()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean osMatches(JsonObject os) {
        if (os.has("name") && !os.get("name").getAsString().equals(osName())) {
            return false;
        }
        if (os.has("arch")) {
            String wanted = os.get("arch").getAsString();
            String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
            // "x86" у Mojang — 32-битная x86.
            return "x86".equals(wanted) ? arch.matches("x86|i[3-6]86") : wanted.equalsIgnoreCase(arch);
        }
        return true;
    }

    /** Имя ОС в терминах Mojang: windows, osx или linux. */
    private static String osName() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return "windows";
        }
        if (os.contains("mac")) {
            return "osx";
        }
        return "linux";
    }
}
