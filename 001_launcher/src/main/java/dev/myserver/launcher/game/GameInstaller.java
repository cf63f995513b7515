/*
 * Installs a game client under one launcher-owned directory. It reads a version manifest, then the
 * per-version JSON, and from that fetches the client jar, the libraries and the asset objects over
 * HTTP. Callers start with installVanillaMetadata and pass the returned VersionJson to
 * installClientJar, installLibraries and installAssets. Every download goes through
 * downloadVerified, which writes to a ".part" sibling, checks SHA-1 when a hash is given, and
 * retries with growing pauses. isValid lets files already on disk be skipped. Libraries and assets
 * each download on a fixed pool of eight threads, which awaitAll joins and whose failures it turns
 * into a single IOException.
 */
package dev.myserver.launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.myserver.launcher.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Устанавливает ванильный Minecraft-клиент нужной версии в собственный каталог
 * лаунчера: версионный JSON, клиентский jar, библиотеки (с распаковкой
 * нативных библиотек) и ассеты.
 *
 * <p>Скачанные файлы сверяются по хэшу SHA-1 из метаданных Mojang, уже
 * существующие и валидные файлы переиспользуются.
 */
public final class GameInstaller {

    /**
     * The manifest lists version ids with the URL of each version's JSON; it is fetched only when
     * that JSON is not already cached on disk.
     */
    private static final String VERSION_MANIFEST =
            "https://launchermeta.mojang.com/mc/game/version_manifest_v2.json";

    /** Базовый URL ассетов Mojang: остаток = первые два символа хэша + хэш. */
    private static final String ASSET_BASE = "https://resources.download.minecraft.net/";

    /**
     * Thread count for each pool; downloadAll and installAssets each create their own pool, and
     * awaitAll shuts it down.
     */
    private static final int PARALLEL_DOWNLOADS = 8;
    /**
     * Total tries per file, including the first one; with RETRY_PAUSE_MS the pauses between tries
     * are 300 ms and then 900 ms, and no pause follows the last failure.
     */
    private static final int DOWNLOAD_ATTEMPTS = 3;
    private static final long RETRY_PAUSE_MS = 300L;
    /**
     * Per-request limit on receiving the whole response, separate from the 30-second connect
     * timeout set in the constructor.
     */
    private static final Duration TIMEOUT = Duration.ofMinutes(5);

    /**
     * Normalized absolute root from which every versions, libraries, natives and assets path is
     * resolved; GameLauncher resolves the same layout from its own root.
     */
    private final Path gameDir;
    /**
     * A single client is shared by all pool threads at once; java.net.http.HttpClient supports
     * concurrent use.
     */
    private final HttpClient http;

    public GameInstaller(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /** Наблюдатель за ходом установки: этапы и детализация по файлам. */
    public interface Progress {
        /**
         * Both callbacks do nothing by default, so callers override only what they display; detail
         * is called from pool threads, so an implementation may run on several threads at the same
         * time.
         */
        default void stage(String title) {}

        default void detail(String text, int done, int total) {}
    }

    /**
     * Загружает версионный JSON указанной версии (если его ещё нет) и
     * возвращает её метаданные.
     */
    public VersionJson installVanillaMetadata(String minecraftVersion, Progress progress) throws IOException {
        // The JSON is cached at versions/<id>/<id>.json; once that file exists it is parsed
        // without any network call, and its content is not rechecked.
        Path versionFile = gameDir.resolve("versions").resolve(minecraftVersion)
                .resolve(minecraftVersion + ".json");
        if (Files.isRegularFile(versionFile)) {
            return VersionJson.parse(Files.readAllBytes(versionFile));
        }
        progress.stage("Получаем сведения о версии " + minecraftVersion);
        JsonObject manifest = json(get(VERSION_MANIFEST));
        String versionUrl = null;
        // Linear scan for an exact id match; the first matching entry wins.
        for (JsonElement element : manifest.getAsJsonArray("versions")) {
            JsonObject entry = element.getAsJsonObject();
            if (minecraftVersion.equals(entry.get("id").getAsString())) {
                versionUrl = entry.get("url").getAsString();
                break;
            }
        }
        if (versionUrl == null) {
            throw new IOException("Версия " + minecraftVersion + " не найдена у Mojang");
        }
        byte[] raw = get(versionUrl);
        Files.createDirectories(versionFile.getParent());
        Files.write(versionFile, raw);
        return VersionJson.parse(raw);
    }

    /**
     * The jar is saved under outputVersionId, which may differ from the version the metadata
     * describes; when the metadata has no sha1, any existing file at that path is accepted.
     */
    public void installClientJar(VersionJson vanilla, String outputVersionId, Progress progress) throws IOException {
        JsonObject client = vanilla.clientDownload();
        if (client == null) {
            throw new IOException("В метаданных нет клиентского jar");
        }
        Path jar = gameDir.resolve("versions").resolve(outputVersionId)
                .resolve(outputVersionId + ".jar");
        String sha1 = client.has("sha1") ? client.get("sha1").getAsString() : null;
        if (isValid(jar, sha1)) {
            return;
        }
        progress.stage("Скачиваем клиент Minecraft");
        downloadVerified(client.get("url").getAsString(), jar, sha1);
    }

    /**
     * Копирует клиентский jar исходной версии под идентификатор целевой
     * версии, если копии ещё нет или её размер отличается.
     */
    public void prepareClientJarFor(String sourceVersionId, String outputVersionId) throws IOException {
        // With equal ids the jar is already at the right path, so there is nothing to copy.
        if (sourceVersionId.equals(outputVersionId)) {
            return;
        }
        Path source = gameDir.resolve("versions").resolve(sourceVersionId)
                .resolve(sourceVersionId + ".jar");
        Path target = gameDir.resolve("versions").resolve(outputVersionId)
                .resolve(outputVersionId + ".jar");
        if (!Files.isRegularFile(source)) {
            throw new IOException("Не найден клиентский jar: " + source);
        }
        // Only file sizes are compared, not hashes, so an existing target of the same size is kept
        // as it is.
        if (Files.isRegularFile(target) && Files.size(target) == Files.size(source)) {
            return;
        }
        Files.createDirectories(target.getParent());
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Докачивает отсутствующие библиотеки и распаковывает нативные в каталог
     * natives. Возвращает список jar-файлов для classpath запуска.
     */
    public List<Path> installLibraries(VersionJson vanilla, String versionId, Progress progress) throws IOException {
        List<Library> allLibraries = vanilla.libraries();
        List<Path> classpath = new ArrayList<>();
        Path nativesDir = gameDir.resolve("natives").resolve(versionId);

        progress.stage("Проверяем библиотеки");
        List<Library> toDownload = new ArrayList<>();
        // A single pass builds the classpath from non-native jars in metadata order and queues
        // every library whose jar is missing or fails its hash. Native jars are also checked and
        // downloaded, but they are kept off the classpath.
        for (Library library : allLibraries) {
            Path jar = gameDir.resolve("libraries").resolve(library.path());
            if (!library.isNative()) {
                classpath.add(jar);
            }
            if (!isValid(jar, library.sha1())) {
                toDownload.add(library);
            }
        }
        if (!toDownload.isEmpty()) {
            progress.stage("Скачиваем библиотеки");
            // Blocks until every queued download has finished, or until awaitAll reports a
            // failure.
            downloadAll(toDownload, progress);
        }
        // Нативные библиотеки распаковываем всегда, даже если ничего не скачивалось.
        Files.createDirectories(nativesDir);
        // Extraction runs after the downloads so that newly fetched native jars are included;
        // extractNatives skips files that are already present with the same size.
        for (Library library : allLibraries) {
            if (!library.isNative()) {
                continue;
            }
            extractNatives(gameDir.resolve("libraries").resolve(library.path()), nativesDir);
        }
        return classpath;
    }

    /**
     * One task is submitted per library, and tasks for non-downloadable libraries return at once.
     * The shared done counter rises as downloads complete, in completion order rather than list
     * order.
     */
    private void downloadAll(List<Library> libraries, Progress progress) throws IOException {
        ExecutorService pool = Executors.newFixedThreadPool(PARALLEL_DOWNLOADS);
        List<Future<?>> futures = new ArrayList<>();
        AtomicInteger done = new AtomicInteger();
        int total = libraries.size();
        for (Library library : libraries) {
            futures.add(pool.submit(() -> {
                if (!library.downloadable()) {
                    return null;
                }
                Path target = gameDir.resolve("libraries").resolve(library.path());
                downloadVerified(library.url(), target, library.sha1());
                progress.detail(library.name(), done.incrementAndGet(), total);
                return null;
            }));
        }
        awaitAll(pool, futures, "библиотеки");
    }

    /**
     * Copies only .dll, .so and .dylib entries outside META-INF, keeping each entry's relative
     * path under nativesDir. A jar that is not on disk is skipped without error.
     */
    private void extractNatives(Path jar, Path nativesDir) throws IOException {
        if (!Files.isRegularFile(jar)) {
            return;
        }
        Path root = nativesDir.toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory() || name.startsWith("META-INF/")
                        || !(name.endsWith(".dll") || name.endsWith(".so") || name.endsWith(".dylib"))) {
                    continue;
                }
                // Normalizing the path and requiring the root prefix rejects an entry such as
                // "../x.so" that would land outside nativesDir; such an entry aborts the whole
                // extraction.
                Path target = root.resolve(name).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Архив пытается записать файл за пределы каталога: " + name);
                }
                // A file whose size equals the entry's size counts as already extracted;
                // ZipEntry.getSize is -1 when the size is not known from the header, and then the
                // file is rewritten.
                if (Files.isRegularFile(target) && Files.size(target) == entry.getSize()) {
                    continue;
                }
                Files.createDirectories(target.getParent());
                try {
                    // The copy reads only the current entry, because ZipInputStream reports end of
                    // stream at the end of each entry.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                } catch (FileSystemException e) {
                    // Если прежний файл не удалось заменить (например, он занят запущенной игрой),
                    // он остаётся. Сбой посреди записи — не FileSystemException: недописанный файл
                    // не выдаётся за готовый, ошибка уходит наверх.
                    if (!Files.isRegularFile(target)) {
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Скачивает индекс ассетов и недостающие объекты из него.
     */
    public void installAssets(VersionJson vanilla, Progress progress) throws IOException {
        JsonObject assetIndex = vanilla.assetIndex();
        if (assetIndex == null) {
            throw new IOException("В метаданных нет сведений об ассетах");
        }
        String indexId = assetIndex.get("id").getAsString();
        // The index is stored at assets/indexes/<id>.json and is downloaded again only when it is
        // missing or fails its hash.
        Path indexFile = gameDir.resolve("assets").resolve("indexes").resolve(indexId + ".json");
        if (!isValid(indexFile, assetIndex.has("sha1") ? assetIndex.get("sha1").getAsString() : null)) {
            progress.stage("Скачиваем список ресурсов");
            downloadVerified(assetIndex.get("url").getAsString(), indexFile,
                    assetIndex.has("sha1") ? assetIndex.get("sha1").getAsString() : null);
        }

        // objects maps each logical asset name to an object holding its hash; files are stored by
        // hash, and each queued pair holds the hash and the first name seen for it.
        JsonObject objects = json(Files.readAllBytes(indexFile)).getAsJsonObject("objects");
        List<String[]> missing = new ArrayList<>();
        // An object often appears under several names; it is queued once, so no two threads
        // write the same ".part" file.
        Set<String> queued = new HashSet<>();
        for (Map.Entry<String, JsonElement> entry : objects.entrySet()) {
            String hash = entry.getValue().getAsJsonObject().get("hash").getAsString();
            // Existence is checked without hashing, so any file already at the hash path is kept;
            // because of the && short-circuit, hashes of files already present never enter the
            // set.
            if (!Files.isRegularFile(assetPath(hash)) && queued.add(hash)) {
                missing.add(new String[] {hash, entry.getKey()});
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        progress.stage("Скачиваем ресурсы игры");
        ExecutorService pool = Executors.newFixedThreadPool(PARALLEL_DOWNLOADS);
        List<Future<?>> futures = new ArrayList<>();
        AtomicInteger done = new AtomicInteger();
        int total = missing.size();
        for (String[] asset : missing) {
            futures.add(pool.submit(() -> {
                String hash = asset[0];
                // The hash serves as both the path and the expected SHA-1; for example, hash
                // "ab12…" gives ASSET_BASE + "ab/ab12…", the same two-level layout that assetPath
                // builds.
                String url = ASSET_BASE + hash.substring(0, 2) + "/" + hash;
                downloadVerified(url, assetPath(hash), hash);
                int current = done.incrementAndGet();
                // Reports every 200th completion plus the last one, which keeps callbacks few on
                // large indexes; with total 450, calls happen at 200, 400 and 450.
                if (current % 200 == 0 || current == total) {
                    progress.detail("ресурсы", current, total);
                }
                return null;
            }));
        }
        awaitAll(pool, futures, "ресурсы");
    }

    private Path assetPath(String hash) {
        // The hash must have at least two characters, otherwise substring throws.
        return gameDir.resolve("assets").resolve("objects").resolve(hash.substring(0, 2)).resolve(hash);
    }

    /**
     * shutdown blocks new submissions, and the futures are then joined in submission order. The
     * first failed future in that order becomes the IOException, even if another task failed
     * earlier in time. Once every future has returned, all tasks are finished and awaitTermination
     * returns at once. The finally block interrupts any task still running after a failure.
     */
    private void awaitAll(ExecutorService pool, List<Future<?>> futures, String what) throws IOException {
        pool.shutdown();
        try {
            for (Future<?> future : futures) {
                future.get();
            }
            if (!pool.awaitTermination(30, TimeUnit.MINUTES)) {
                throw new IOException("Загрузка не уложилась в отведённое время: " + what);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Загрузка прервана: " + what, e);
        } catch (ExecutionException e) {
            // The cause is usually the IOException thrown by downloadVerified; its message goes
            // into the new exception, and the cause itself is kept as the cause.
            Throwable cause = e.getCause();
            throw new IOException("Не удалось скачать " + what + ": "
                    + (cause == null ? e.getMessage() : cause.getMessage()), cause);
        } finally {
            pool.shutdownNow();
        }
    }

    /**
     * A missing file fails. A null or blank expected hash accepts any regular file that exists.
     * Otherwise the hex digests are compared ignoring case.
     */
    private boolean isValid(Path file, String expectedSha1) throws IOException {
        if (!Files.isRegularFile(file)) {
            return false;
        }
        if (expectedSha1 == null || expectedSha1.isBlank()) {
            return true;
        }
        return expectedSha1.equalsIgnoreCase(sha1(file));
    }

    private static String sha1(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            try (InputStream in = Files.newInputStream(file)) {
                // Reads the file in 64 KiB chunks, so large jars are never loaded into memory
                // whole.
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder(40);
            // Each byte becomes two lowercase hex digits, and the 0xF mask drops sign extension;
            // byte -1 (0xFF) gives "ff", and the 20-byte digest gives 40 characters.
            for (byte b : digest.digest()) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is required on every Java platform, so this case is raised as an unchecked
            // error instead of an IOException.
            throw new IllegalStateException("SHA-1 недоступен", e);
        }
    }

    /**
     * Скачивает во временный файл, проверяет хэш и только после этого
     * переносит на место, чтобы прерванная загрузка не оставила
     * битый файл под правильным именем. Повторяет попытку при сбое.
     */
    private void downloadVerified(String url, Path target, String expectedSha1) throws IOException {
        Files.createDirectories(target.getParent());
        // For example, "x.jar" becomes "x.jar.part" in the same directory, so the later move stays
        // within one file system.
        Path temporary = target.resolveSibling(target.getFileName() + ".part");
        IOException lastError = null;
        for (int attempt = 1; attempt <= DOWNLOAD_ATTEMPTS; attempt++) {
            try {
                // The whole response body is held in memory before it is written.
                Files.write(temporary, get(url));
                if (expectedSha1 != null && !expectedSha1.isBlank()) {
                    String actual = sha1(temporary);
                    if (!expectedSha1.equalsIgnoreCase(actual)) {
                        throw new IOException("Файл повреждён: " + url
                                + " (ожидался " + expectedSha1 + ", получен " + actual + ")");
                    }
                }
                // The move happens only after the hash check; REPLACE_EXISTING overwrites a stale
                // or corrupt file at the target.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (IOException e) {
                lastError = e;
                // The partial file is deleted after each failed try, so no ".part" file is left
                // after the last attempt either.
                Files.deleteIfExists(temporary);
                if (attempt == DOWNLOAD_ATTEMPTS) {
                    break;
                }
                Log.info("повтор загрузки ({} из {}): {} — {}", attempt, DOWNLOAD_ATTEMPTS, url, e.getMessage());
                try {
                    // The pause triples each time: 300 ms after attempt 1 and 900 ms after attempt
                    // 2.
                    Thread.sleep(RETRY_PAUSE_MS * (long) Math.pow(3, attempt - 1));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Загрузка прервана: " + url, interrupted);
                }
            }
        }
        // Reached only after every attempt has failed, so lastError is never null here.
        throw lastError;
    }

    private byte[] get(String url) throws IOException {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(TIMEOUT)
                .GET()
                .build();
        try {
            HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Only status 200 is accepted; the client follows redirects first, so any other final
            // status fails here and downloadVerified then retries.
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode() + " для " + url);
            }
            return response.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Загрузка прервана: " + url, e);
        }
    }

    private static JsonObject json(byte[] body) {
        // The body is decoded as UTF-8 and must be a JSON object at the top level; any other shape
        // makes getAsJsonObject throw.
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public Path gameDir() {
        return gameDir;
    }
}
