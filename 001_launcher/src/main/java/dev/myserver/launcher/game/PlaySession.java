package dev.myserver.launcher.game;

import com.google.gson.JsonObject;

import dev.myserver.launcher.api.ApiClient;
import dev.myserver.launcher.api.ApiException;
import dev.myserver.launcher.api.Profile;
import dev.myserver.launcher.runtime.RuntimeInstaller;
import dev.myserver.launcher.settings.Settings;
import dev.myserver.launcher.update.Downloader;
import dev.myserver.launcher.update.SyncPlan;
import dev.myserver.launcher.update.UpdateEngine;
import dev.myserver.shared.ClientManifest;
import dev.myserver.shared.Ed25519Verifier;
import dev.myserver.shared.ManifestCodec;
import dev.myserver.shared.ManifestEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The whole "press the button" flow, returning the started Minecraft process.
 *
 * The steps:
 *   1. fetch manifest.php
 *   2. verify the signature
 *   3. install/verify the runtime JRE
 *   4. optionally set the Windows GPU preference
 *   5. install the vanilla client, Forge, libraries and assets
 *   6. diff against the local files, download the rest
 *   7. POST join-ticket.php, write the session file
 *   8. build the launch command, start java
 */
public final class PlaySession {

    /** What the player sees while this runs. */
    public interface Listener {

        /** A user-facing step. */
        void stage(String name);

        /** Item-level progress inside the current step. */
        default void progress(String item, int done, int total) {}

        /**
         * Byte-level progress inside the current step. {@code total} is the whole
         * step, not one file.
         */
        default void bytes(long done, long total) {}
    }

    /** How often the download bar is redrawn, in bytes. */
    private static final long PROGRESS_STEP_BYTES = 512 * 1024;

    private final ApiClient api;
    private final Path gameDir;
    private final Path runtimeDir;
    private final String publicKey; // base64 Ed25519

    public PlaySession(ApiClient api, Path gameDir, Path runtimeDir, String publicKey) {
        this.api = api;
        this.gameDir = gameDir;
        this.runtimeDir = runtimeDir;
        this.publicKey = publicKey;
    }

    public Process play(Profile profile, Settings settings, Listener ui) throws IOException {
        ui.stage("Проверяем обновления");
        JsonObject envelope = api.get("/api/manifest.php");

        if (!envelope.has("manifest") || !envelope.has("signature")) {
            throw new ApiException("NO_BUILD", "Сборка клиента ещё не опубликована");
        }

        // Verify the RAW signed bytes before trusting a single field of it.
        byte[] signed = envelope.getAsJsonObject("manifest").toString().getBytes(StandardCharsets.UTF_8);
        String signature = envelope.get("signature").getAsString();

        // Without a key the launch stops here. There is no unsigned path.
        if (publicKey == null || publicKey.isBlank()) {
            throw new ApiException("NO_PUBLIC_KEY", "Лаунчер собран без ключа проверки подписи");
        }
        if (!Ed25519Verifier.fromBase64(publicKey).verifyBase64(signed, signature)) {
            throw new ApiException("BAD_SIGNATURE", "Подпись сборки неверна. Загрузка отменена.");
        }

        ClientManifest manifest = ManifestCodec.parse(signed);

        // --- runtime ---------------------------------------------------------------
        RuntimeInstaller runtime = new RuntimeInstaller(runtimeDir);
        // The runtime comes before Forge because the Forge installer is given this java. The GPU
        // preference is also set on this executable, not on the game.
        Path java = runtime.ensureJava(ui::stage);

        // --- GPU preference: pin the JVM to the discrete card if asked to. ---------
        if (settings.discreteGpu()) {
            GpuPreference.preferDiscreteGpu(java);
        }

        // --- vanilla + Forge + libraries + assets ----------------------------------
        GameInstaller game = new GameInstaller(gameDir);
        GameInstaller.Progress installProgress = new GameInstaller.Progress() {
            @Override public void stage(String text) { ui.stage(text); }
            @Override public void detail(String text, int done, int total) { ui.progress(text, done, total); }
        };

        String mc = manifest.minecraftVersion();
        String forge = manifest.forgeVersion();

        // The vanilla metadata becomes the parent that the Forge version.json inherits from when
        // it is loaded below.
        VersionJson vanillaJson = game.installVanillaMetadata(mc, installProgress);
        game.installClientJar(vanillaJson, mc, installProgress);

        ForgeInstaller forgeInstaller = new ForgeInstaller(gameDir);
        forgeInstaller.install(mc, forge, java, installProgress);

        String versionId = ForgeInstaller.versionId(mc, forge);
        game.prepareClientJarFor(mc, versionId);

        // This must come after the Forge install, because it reads the file the installer writes.
        VersionJson versionJson = loadForgeVersion(mc, forge, vanillaJson);

        List<Path> libraries = game.installLibraries(versionJson, mc, installProgress);
        game.installAssets(versionJson, installProgress);

        // --- build files -----------------------------------------------------------
        ui.stage("Проверяем файлы сборки");
        UpdateEngine engine = new UpdateEngine(gameDir);
        SyncPlan plan = engine.plan(manifest);
        if (!plan.isEmpty()) {
            ui.stage("Обновляем сборку: " + plan.summary());
            long pending = plan.bytesToDownload();
            // These are one-element arrays because the anonymous listener can only capture
            // effectively final locals.
            long[] doneSoFar = {0};
            // Starting at -1 means the first redraw comes about 512 KiB into the step.
            long[] lastReported = {-1};

            new Downloader(gameDir).apply(manifest, plan, new Downloader.ProgressListener() {
                @Override
                public void onFileStart(ManifestEntry entry, int done, int total) {
                    // done counts from zero, and the player sees it counted from one: the first of
                    // 3 files shows 1/3.
                    ui.progress(entry.path(), done + 1, total);
                }

                @Override
                public void onBytes(ManifestEntry entry, long downloaded, long size) {
                    // Progress is the bytes of finished files plus the current file's bytes,
                    // measured against the whole plan.
                    long shown = doneSoFar[0] + downloaded;
                    if (shown - lastReported[0] < PROGRESS_STEP_BYTES) {
                        return;
                    }
                    lastReported[0] = shown;
                    ui.bytes(shown, pending);
                }

                @Override
                public void onFileDone(ManifestEntry entry, int done, int total) {
                    // The manifest size is added, not the bytes counted. The throttle restarts
                    // from the file boundary, so the next redraw comes after 512 KiB more.
                    doneSoFar[0] += entry.size();
                    lastReported[0] = doneSoFar[0];
                    ui.bytes(doneSoFar[0], pending);
                }
            });
        }

        // After the update, so the shipped packs are already on disk.
        GameOptions.enableShippedPacks(gameDir, manifest);

        // --- session: one ticket per launch. ---------------------------------------
        ui.stage("Готовим вход на сервер");
        JsonObject ticketRequest = new JsonObject();
        // The ticket is requested with the build id of the verified manifest, and the same id is
        // written into the session file.
        ticketRequest.addProperty("clientBuildId", manifest.clientBuildId());
        JsonObject ticket = api.post("/api/join-ticket.php", ticketRequest);

        GameLauncher launcher = new GameLauncher(gameDir);
        launcher.writeSession(ticket.get("joinTicket").getAsString(), manifest.clientBuildId());

        // --- launch ----------------------------------------------------------------
        ui.stage("Запускаем игру");
        GameLauncher.Options options = new GameLauncher.Options(
            java,
            mc,
            versionId,
            versionJson.assetIndexId(),
            profile.minecraftUsername(),
            profile.minecraftUuid(),
            settings.memoryMb(),
            manifest.serverAddress(),
            manifest.serverPort(),
            settings.autoConnect(),
            settings.windowWidth(),
            settings.windowHeight());

        List<String> command = launcher.buildCommand(versionJson, libraries, options);
        return launcher.start(command);
    }

    /** Reads the Forge version.json the installer wrote to disk, with vanilla as its parent. */
    private VersionJson loadForgeVersion(String mc, String forge, VersionJson parent) throws IOException {
        String id = ForgeInstaller.versionId(mc, forge);
        // The path is versions/<id>/<id>.json, the id used when building the launch command.
        Path file = gameDir.resolve("versions").resolve(id).resolve(id + ".json");

        if (!Files.isRegularFile(file)) {
            throw new IOException("Не найден " + file.getFileName() + " после установки Forge");
        }

        String raw = Files.readString(file, StandardCharsets.UTF_8);
        return VersionJson.parse(raw, parent);
    }
}
