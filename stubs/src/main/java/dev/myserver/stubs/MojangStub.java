// Стоит вместо серверов Mojang (launchermeta, piston-data, libraries, resources.download) и Maven
// Forge: список версий, version.json, клиент, нативы, ассеты и установщик Forge по HTTPS.
package dev.myserver.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Все файлы собираются при старте и лежат в памяти по ключу «хост/путь». */
final class MojangStub implements HttpHandler {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    MojangStub(String mc, String forge) throws IOException {
        byte[] client = Jars.of(GameStub.class.getName(), Map.of(), GameStub.class);
        String clientUrl = put("https://piston-data.mojang.com/v1/objects/" + Jars.sha1(client) + "/client.jar", client);

        JsonObject objects = new JsonObject();
        asset(objects, "minecraft/lang/en_us.json", "{\"menu.multiplayer\":\"Multiplayer\"}");
        asset(objects, "minecraft/sounds.json", "{}");
        // Как в настоящих индексах, один объект бывает под несколькими именами.
        asset(objects, "minecraft/lang/en_gb.json", "{\"menu.multiplayer\":\"Multiplayer\"}");
        JsonObject index = new JsonObject();
        index.add("objects", objects);
        byte[] indexBytes = index.toString().getBytes(StandardCharsets.UTF_8);
        String indexSha1 = Jars.sha1(indexBytes);
        JsonObject assetIndex = new JsonObject();
        assetIndex.addProperty("id", "5");
        assetIndex.addProperty("sha1", indexSha1);
        assetIndex.addProperty("size", indexBytes.length);
        assetIndex.addProperty("url", put("https://launchermeta.mojang.com/v1/packages/" + indexSha1 + "/5.json", indexBytes));

        // The real version json also carries fields such as releaseTime, logging and a server
        // download, which this object leaves out.
        JsonObject version = new JsonObject();
        version.addProperty("id", mc);
        version.addProperty("type", "release");
        version.addProperty("mainClass", GameStub.class.getName());
        version.addProperty("assets", "5");
        version.add("assetIndex", assetIndex);
        JsonObject clientDownload = new JsonObject();
        clientDownload.addProperty("sha1", Jars.sha1(client));
        clientDownload.addProperty("size", client.length);
        clientDownload.addProperty("url", clientUrl);
        JsonObject downloads = new JsonObject();
        downloads.add("client", clientDownload);
        version.add("downloads", downloads);
        JsonArray libraries = new JsonArray();
        // Only two native libraries are listed, each jar holding one text file at its root. The
        // real 1.20.1 list has dozens of libraries, with natives in nested folders.
        libraries.add(nativeLibrary("linux", "libstubgl.so"));
        libraries.add(nativeLibrary("windows", "stubgl.dll"));
        version.add("libraries", libraries);
        // These lists are shorter than the real 1.20.1 ones: of the quick play options only
        // multiplayer is offered, and several real jvm arguments are absent.
        version.add("arguments", JsonParser.parseString("""
                {"game": ["--username", "${auth_player_name}", "--version", "${version_name}",
                    "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}",
                    "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                    "--accessToken", "${auth_access_token}", "--clientId", "${clientid}",
                    "--xuid", "${auth_xuid}", "--userType", "${user_type}", "--versionType", "${version_type}",
                    {"rules": [{"action": "allow", "features": {"has_custom_resolution": true}}],
                     "value": ["--width", "${resolution_width}", "--height", "${resolution_height}"]},
                    {"rules": [{"action": "allow", "features": {"is_quick_play_multiplayer": true}}],
                     "value": ["--quickPlayMultiplayer", "${quickPlayMultiplayer}"]}],
                 "jvm": [{"rules": [{"action": "allow", "os": {"name": "osx"}}], "value": ["-XstartOnFirstThread"]},
                    "-Djava.library.path=${natives_directory}",
                    "-Dminecraft.launcher.brand=${launcher_name}",
                    "-Dminecraft.launcher.version=${launcher_version}",
                    "-cp", "${classpath}"]}
                """));
        JsonObject java = new JsonObject();
        java.addProperty("component", "java-runtime-gamma");
        java.addProperty("majorVersion", 17);
        version.add("javaVersion", java);
        byte[] versionBytes = version.toString().getBytes(StandardCharsets.UTF_8);
        String versionSha1 = Jars.sha1(versionBytes);

        JsonObject entry = new JsonObject();
        entry.addProperty("id", mc);
        entry.addProperty("type", "release");
        entry.addProperty("url", put("https://launchermeta.mojang.com/v1/packages/" + versionSha1 + "/" + mc + ".json",
                versionBytes));
        entry.addProperty("sha1", versionSha1);
        JsonArray versions = new JsonArray();
        versions.add(entry);
        JsonObject manifest = new JsonObject();
        manifest.add("versions", versions);
        // The real version_manifest_v2.json also has a latest object and gives each entry time,
        // releaseTime and complianceLevel. Here each entry holds only id, type, url and sha1.
        put("https://launchermeta.mojang.com/mc/game/version_manifest_v2.json",
                manifest.toString().getBytes(StandardCharsets.UTF_8));

        String forgeVersion = mc + "-" + forge;
        byte[] installer = Jars.of(ForgeInstallerStub.class.getName(),
                Map.of(ForgeInstallerStub.PROPERTIES, ("minecraft=" + mc + "\nforge=" + forge + "\n")
                        .getBytes(StandardCharsets.UTF_8)),
                ForgeInstallerStub.class, GameStub.class, Jars.class);
        maven("net/minecraftforge/forge/" + forgeVersion + "/forge-" + forgeVersion + "-installer.jar", installer);
        maven(ForgeInstallerStub.libraryPath(mc, forge), ForgeInstallerStub.libraryJar());
    }

    /** Библиотека нативов под одну ОС: jar с маленьким файлом .so/.dll. */
    private JsonObject nativeLibrary(String os, String fileName) throws IOException {
        String path = "org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1-natives-" + os + ".jar";
        byte[] jar = Jars.of(null, Map.of(fileName, ("стенд нативной библиотеки для " + os + "\n")
                .getBytes(StandardCharsets.UTF_8)));
        JsonObject artifact = new JsonObject();
        artifact.addProperty("path", path);
        artifact.addProperty("sha1", Jars.sha1(jar));
        artifact.addProperty("size", jar.length);
        artifact.addProperty("url", put("https://libraries.minecraft.net/" + path, jar));
        JsonObject library = new JsonObject();
        library.addProperty("name", "org.lwjgl:lwjgl:3.3.1:natives-" + os);
        JsonObject downloads = new JsonObject();
        downloads.add("artifact", artifact);
        library.add("downloads", downloads);
        library.add("rules", JsonParser.parseString("[{\"action\": \"allow\", \"os\": {\"name\": \"" + os + "\"}}]"));
        return library;
    }

    private void asset(JsonObject objects, String name, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        String hash = Jars.sha1(data);
        put("https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, data);
        JsonObject object = new JsonObject();
        object.addProperty("hash", hash);
        object.addProperty("size", data.length);
        objects.add(name, object);
    }

    /** Файл в Maven Forge вместе с его .sha1, как в настоящем репозитории. */
    private void maven(String path, byte[] data) {
        put("https://maven.minecraftforge.net/" + path, data);
        put("https://maven.minecraftforge.net/" + path + ".sha1", Jars.sha1(data).getBytes(StandardCharsets.UTF_8));
    }

    private String put(String url, byte[] data) {
        files.put(url.substring("https://".length()), data);
        return url;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            byte[] data = files.get(host + exchange.getRequestURI().getPath());
            if (data == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
        }
    }
}
