/*
 * Installs a Forge version into the game folder. It downloads the installer jar from the Forge
 * Maven repository and runs it in client mode with the given Java. install returns at once if the
 * version JSON already exists. Otherwise it downloads the jar, makes sure a launcher profiles file
 * exists, and runs the installer with its output in logs/forge-installer.log. A non-zero exit code
 * or a missing JSON afterwards is an error, and the jar is deleted either way.
 */
package dev.myserver.launcher.game;

import dev.myserver.launcher.Log;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Ставит Forge его собственным установщиком ({@code --installClient}) в каталог игры.
 * Установщик пишет {@code versions/<id>/<id>.json} и библиотеки Forge.
 */
public final class ForgeInstaller {

    private static final String MAVEN = "https://maven.minecraftforge.net/net/minecraftforge/forge/";
    private static final Duration TIMEOUT = Duration.ofMinutes(5);

    private final Path gameDir;
    private final HttpClient http;

    public ForgeInstaller(Path gameDir) {
        // Made absolute and normalized because this path is passed to the installer as an argument
        // and used as its working directory.
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /** Идентификатор версии, под которым установщик Forge пишет свой version.json. */
    public static String versionId(String mc, String forge) {
        return mc + "-forge-" + forge;
    }

    /** Ничего не делает, если version.json этой версии Forge уже есть. */
    public void install(String mc, String forge, Path java, GameInstaller.Progress progress) throws IOException {
        String id = versionId(mc, forge);
        Path versionFile = gameDir.resolve("versions").resolve(id).resolve(id + ".json");
        // Only the presence of this file counts as installed; its content is not checked.
        if (Files.isRegularFile(versionFile)) {
            return;
        }
        progress.stage("Устанавливаем Forge " + forge);
        String full = mc + "-" + forge;
        // The Maven folder and file name use mc-forge without the word forge in the middle, unlike
        // versionId.
        String url = MAVEN + full + "/forge-" + full + "-installer.jar";
        Files.createDirectories(gameDir);
        Path installer = gameDir.resolve("forge-" + full + "-installer.jar");
        try {
            Log.info("скачиваем установщик Forge: {}", url);
            download(url, installer);

            // Установщик отказывается работать без профилей лаунчера.
            Path profiles = gameDir.resolve("launcher_profiles.json");
            if (!Files.exists(profiles)) {
                Files.writeString(profiles, "{\"profiles\":{}}", StandardCharsets.UTF_8);
            }

            Path log = gameDir.resolve("logs").resolve("forge-installer.log");
            Files.createDirectories(log.getParent());
            ProcessBuilder builder = new ProcessBuilder(java.toString(), "-jar", installer.toString(),
                    "--installClient", gameDir.toString())
                    .directory(gameDir.toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(log.toFile());
            int exit;
            try {
                // waitFor blocks until the installer exits. Its output goes to a file, so no pipe
                // has to be drained meanwhile.
                exit = builder.start().waitFor();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before wrapping, so callers further up still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new IOException("Установка Forge прервана", e);
            }
            Log.info("установщик Forge завершился с кодом {}", exit);
            if (exit != 0) {
                throw new IOException("Установщик Forge завершился с кодом " + exit + ", подробности: " + log);
            }
            // Exit code 0 alone is not trusted; the version JSON must also exist.
            if (!Files.isRegularFile(versionFile)) {
                throw new IOException("Установщик Forge не создал " + versionFile.getFileName()
                        + ", подробности: " + log);
            }
        } finally {
            // Runs on every way out of the try, including a failed download or a failed installer.
            Files.deleteIfExists(installer);
        }
    }

    private void download(String url, Path target) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(TIMEOUT)
                .GET()
                .build();
        try {
            // ofFile writes the body to the target whatever the status, so an error page can land
            // in the file before the status check throws; the caller's finally deletes it.
            HttpResponse<Path> response = http.send(request, HttpResponse.BodyHandlers.ofFile(target));
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode() + " для " + url);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Загрузка установщика Forge прервана", e);
        }
    }
}
