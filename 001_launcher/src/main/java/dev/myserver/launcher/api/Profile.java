/*
 * Turns a JSON object into an immutable profile, reading each text field through a helper that
 * maps a missing or JSON-null key to Java null. The banned flag is false unless the key is present
 * and true. The skin fields come from a nested "skin" object, and the model is classic only when
 * that object is absent. displayName prefers a non-blank Minecraft nickname, then the Twitch
 * display name, then the login.
 */
package dev.myserver.launcher.api;

import com.google.gson.JsonObject;

/** Проекция ответа /api/me.php. */
public record Profile(
        String userId,
        String twitchLogin,
        String twitchDisplayName,
        String avatarUrl,
        String minecraftUsername,
        String minecraftUuid,
        String role,
        boolean banned,
        String banReason,
        /** URL скина или null. */
        String skinUrl,
        /** Тип модели скина; без скина — classic. */
        String skinModel) {

    public static Profile from(JsonObject json) {
        // A "skin" value that is not an object, such as a string or JSON null, counts as no skin.
        JsonObject skin = json.has("skin") && json.get("skin").isJsonObject()
                ? json.getAsJsonObject("skin") : null;
        return new Profile(
            string(json, "userId"),
            string(json, "twitchLogin"),
            string(json, "twitchDisplayName"),
            string(json, "avatarUrl"),
            string(json, "minecraftUsername"),
            string(json, "minecraftUuid"),
            string(json, "role"),
            json.has("banned") && !json.get("banned").isJsonNull()
                    && json.get("banned").getAsBoolean(),
            string(json, "banReason"),
            skin == null ? null : string(skin, "url"),
            skin == null ? "classic" : string(skin, "model"));
    }

    private static String string(JsonObject json, String field) {
        // Checking isJsonNull first matters because getAsString on a JSON null throws instead of
        // returning null.
        if (!json.has(field) || json.get(field).isJsonNull()) {
            return null;
        }
        return json.get(field).getAsString();
    }

    public boolean hasMinecraftProfile() {
        return minecraftUsername != null && !minecraftUsername.isBlank();
    }

    /** Имя, которое показываем в лаунчере: ник Minecraft, иначе имя Twitch. */
    public String displayName() {
        if (hasMinecraftProfile()) {
            return minecraftUsername;
        }
        // If both Twitch names are null, the result is null.
        return twitchDisplayName != null ? twitchDisplayName : twitchLogin;
    }
}
