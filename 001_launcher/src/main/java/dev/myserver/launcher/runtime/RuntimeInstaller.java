/*
 * Finds or installs a Java runtime and returns the path of its `javaw.exe`. `ensureJava` tries
 * three sources in order: Java found by `JavaLocator`, a runtime already unpacked under
 * `runtimeDir`, and finally a fresh download. The download path first reads the Adoptium catalog
 * and takes the first asset's package. It checks the archive's SHA-256 when one is given, unpacks
 * into a `.unpacking` staging folder and moves the single top-level folder into `runtimeDir`.
 * Every method shares the normalized `runtimeDir` and one `HttpClient`.
 */
package dev.myserver.launcher.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Провижининг JRE: находит подходящую Java, а если её нет — скачивает Eclipse Temurin 17
 * (64-bit Windows JRE) с api.adoptium.net, проверяет SHA-256 и распаковывает в {@code runtimeDir}.
 * Автоматическая установка поддерживается только под Windows.
 */
public final class RuntimeInstaller {

    /**
     * Fixed query for a Java 17 HotSpot x64 Windows JRE; the reply is a JSON array of assets.
     */
    private static final String API =
            "https://api.adoptium.net/v3/assets/latest/17/hotspot"
                    + "?architecture=x64&image_type=jre&os=windows&vendor=eclipse";

    /**
     * Applied to each request built by `get`, both the catalog query and the archive download.
     */
    private static final Duration TIMEOUT = Duration.ofMinutes(10);

    /** Папка, куда распаковывается скачанный runtime. */
    private final Path runtimeDir;
    private final HttpClient http;

    public RuntimeInstaller(Path runtimeDir) {
        // An absolute, normalized root keeps `resolve` results and the staging paths on one stable
        // base.
        this.runtimeDir = runtimeDir.toAbsolutePath().normalize();
        // With `NORMAL`, redirects are followed except from HTTPS to HTTP, so a redirecting
        // package link still ends in a 200.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /** Стадия процесса — чтобы UI показывал, что сейчас происходит. */
    public interface Progress {
        void stage(String text);
    }

    /**
     * Возвращает готовый {@code javaw}: либо найденный в системе, либо уже скачанный, либо только что
     * установленный.
     *
     * @throws IOException если Java не нашлась, а скачать/установить её не вышло
     */
    public Path ensureJava(Progress progress) throws IOException {
        // Java already on the machine wins, so nothing is downloaded when it is present.
        JavaLocator.Result found = JavaLocator.find();
        if (found != null) return found.executable();

        // Reusing an earlier download means the network is needed only on the first install.
        Path installed = findInstalled();
        if (installed != null) return installed;

        return install(progress);
    }

    /** Уже скачанный нами runtime в {@code runtime/<dir>/bin/javaw.exe} — или {@code null}. */
    public Path findInstalled() {
        if (!Files.isDirectory(runtimeDir)) return null;
        try (Stream<Path> children = Files.list(runtimeDir)) {
            // The first subfolder holding `bin/javaw.exe` is returned; `Files.list` order is
            // unspecified, so which one wins among several runtimes is not defined.
            for (Path dir : children.filter(Files::isDirectory).toList()) {
                Path javaw = dir.resolve("bin").resolve("javaw.exe");
                if (Files.isRegularFile(javaw)) return javaw;
            }
        } catch (IOException ignored) {
            // не смогли прочитать — считаем, что установленного runtime нет
        }
        return null;
    }

    private Path install(Progress progress) throws IOException {
        // The empty default makes a missing property fail the Windows check instead of throwing.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (!os.contains("win")) {
            throw new IOException("Автоматическая установка Java пока сделана только для Windows. "
                    + "Установите Java " + JavaLocator.requiredMajor() + " вручную.");
        }

        progress.stage("Ищем подходящую Java");
        JsonObject binary = fetchBinaryInfo();
        JsonObject pkg = binary.getAsJsonObject("package");
        String url = pkg.get("link").getAsString();
        // Checksum and size are optional; without a checksum the comparison below is skipped, and
        // without a size the stage text shows an ellipsis.
        String expectedSha = pkg.has("checksum") ? pkg.get("checksum").getAsString() : null;
        long size = pkg.has("size") ? pkg.get("size").getAsLong() : -1;

        // Example: a size of 47185920 bytes is 45.0 MiB, so the stage reads "45 МБ".
        progress.stage("Скачиваем Java (" + (size > 0 ? Math.round(size / 1_048_576.0) + " МБ" : "…") + ")");
        byte[] archive = get(url);

        // The comparison ignores case because the catalog's hex may be upper case while
        // `sha256Hex` yields lower case.
        if (expectedSha != null && !expectedSha.equalsIgnoreCase(sha256Hex(archive))) {
            throw new IOException("Архив Java повреждён: контрольная сумма не совпала");
        }

        progress.stage("Распаковываем Java");
        Files.createDirectories(runtimeDir);
        Path temp = runtimeDir.resolve(".unpacking");
        // Clears leftovers from an interrupted earlier run so the single-child check below sees
        // only this archive.
        deleteRecursively(temp);
        Files.createDirectories(temp);

        Path zipFile = runtimeDir.resolve("jre.zip");
        // The archive goes to disk because `unzip` reads from a file; if unzip throws, the zip
        // stays and is overwritten on the next attempt.
        Files.write(zipFile, archive);
        unzip(zipFile, temp);
        Files.deleteIfExists(zipFile);

        // Архив должен содержать одну папку верхнего уровня — её и переносим в runtime.
        Path inner = singleChild(temp);
        if (inner == null) {
            deleteRecursively(temp);
            throw new IOException("Неожиданная структура архива Java");
        }
        Path target = runtimeDir.resolve(inner.getFileName().toString());
        // The old copy is removed first, because `REPLACE_EXISTING` cannot replace a non-empty
        // directory.
        deleteRecursively(target);
        Files.move(inner, target, StandardCopyOption.REPLACE_EXISTING);
        deleteRecursively(temp);

        Path javaw = target.resolve("bin").resolve("javaw.exe");
        if (!Files.isRegularFile(javaw)) {
            throw new IOException("В установленной Java не найден javaw.exe");
        }
        return javaw;
    }

    /** JSON-ка каталога Temurin: первый подходящий пакет. */
    private JsonObject fetchBinaryInfo() throws IOException {
        byte[] json = get(API);
        // A reply that is not an array makes Gson throw `IllegalStateException`, which is not
        // wrapped in `IOException`.
        JsonArray assets = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonArray();
        if (assets.isEmpty()) {
            throw new IOException("Каталог Temurin не вернул подходящую сборку Java");
        }
        // Only the first catalog entry is used.
        JsonObject asset = assets.get(0).getAsJsonObject();
        if (!asset.has("binary")) {
            throw new IOException("В ответе каталога Temurin нет сведений о файле");
        }
        return asset.getAsJsonObject("binary");
    }

    /** Если в папке ровно одна (под)папка — возвращает её, иначе {@code null}. */
    private static Path singleChild(Path dir) throws IOException {
        try (Stream<Path> children = Files.list(dir)) {
            List<Path> list = children.toList();
            // A lone file, an empty folder or several entries all yield `null`.
            return (list.size() == 1 && Files.isDirectory(list.get(0))) ? list.get(0) : null;
        }
    }

    private byte[] get(String url) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(TIMEOUT)
                .GET()
                .build();
        try {
            HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Any status other than 200 fails, including 3xx codes the client did not follow.
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode() + " для " + url);
            }
            return response.body();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Загрузка Java прервана", e);
        }
    }

    private static void unzip(Path zipFile, Path targetDir) throws IOException {
        Path root = targetDir.toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Normalizing collapses `..`, so the `startsWith` check tests the real
                // destination; for example, `../x` lands outside `root` and is rejected.
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) {
                    // Защита от «zip slip» — элемент архива не должен вылезти за папку.
                    throw new IOException("Архив пытается записать файл вне каталога: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // The parent is created here because a file entry may come before its
                    // directory entry, or without one.
                    Files.createDirectories(target.getParent());
                    // Copying from the `ZipInputStream` reads only the current entry's bytes, up
                    // to the next entry.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static String sha256Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two lower-case hex digits, for example `0xAF` becomes `af`;
                // the `& 0xF` masks drop the sign extension of negative bytes.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 недоступен", e);
        }
    }

    private static void deleteRecursively(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }
}
