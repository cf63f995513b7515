package dev.myserver.launcher.update;

import com.google.gson.JsonObject;

import dev.myserver.launcher.api.ApiClient;
import dev.myserver.launcher.api.ApiException;
import dev.myserver.shared.Ed25519Verifier;
import dev.myserver.shared.Sha256;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Самообновление самого лаунчера. Пакет проверяется дважды: SHA-256 как контроль целостности и
 * подпись Ed25519 публичным ключом, вшитым в лаунчер. Без ключа обновление запрещено.
 * <p>
 * На Windows файлы запущенного лаунчера заменить изнутри нельзя, поэтому после распаковки пакета
 * запускаем apply-update.bat, который ждёт завершения нашего процесса и через robocopy /MIR
 * накладывает staged-файлы поверх каталога установки.
 */
public final class LauncherUpdater {

    /** Известные имена exe лаунчера; первое используется по умолчанию. */
    private static final String[] EXE_NAMES = {"ExampleWorldLauncher.exe", "MyServerLauncher.exe"};

    /** Доступное обновление. mandatory — обновление обязательно. */
    public record Available(String version, String downloadUrl, String sha256, String signature,
                            long size, boolean mandatory, String notes) {
    }

    /** Получает подписи этапов загрузки для UI. */
    public interface ProgressListener {
        /** Текстовая подпись текущего этапа («Скачиваем…», «Распаковываем…»). */
        void stage(String message);
    }

    private final ApiClient api;
    private final Path workDir;
    /** Текущая версия лаунчера — сравниваем с серверной, чтобы решить, надо ли обновляться. */
    private final String currentVersion;
    /** base64-публичный ключ для верификации. Пустой или null — самообновление запрещено. */
    private final String publicKey;

    public LauncherUpdater(ApiClient api, Path workDir, String currentVersion, String publicKey) {
        this.api = api;
        this.workDir = workDir;
        this.currentVersion = currentVersion;
        this.publicKey = publicKey;
    }

    /**
     * Запрашивает последний релиз и возвращает его, если он новее текущей версии. Ошибки не
     * выбрасываются наружу — в этом случае возвращается null.
     */
    public Available check() {
        try {
            // Any failure, including a missing field or a value of the wrong type, yields null,
            // the same as having no newer version.
            JsonObject o = api.get("/api/launcher-release.php");
            String serverVersion = o.get("version").getAsString();
            // Only a strictly newer server version is offered; an equal or older one returns null.
            if (compareVersions(serverVersion, currentVersion) <= 0) {
                return null;
            }
            // A missing sizeBytes becomes -1; releaseNotes that is absent or JSON null gives null.
            return new Available(
                    serverVersion,
                    o.get("downloadUrl").getAsString(),
                    o.get("sha256").getAsString(),
                    o.get("signature").getAsString(),
                    o.has("sizeBytes") ? o.get("sizeBytes").getAsLong() : -1,
                    o.has("mandatory") && o.get("mandatory").getAsBoolean(),
                    o.has("releaseNotes") && !o.get("releaseNotes").isJsonNull()
                            ? o.get("releaseNotes").getAsString() : null);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Сравнение «1.2.3 vs 1.10.0» покомпонентно по числу, не лексикографически (1.10 &gt; 1.9).
     * Нечисловые компоненты считаются нулём.
     */
    static int compareVersions(String left, String right) {
        // split takes a regex, hence the escaped dot. Missing parts count as 0, so "1.2" equals
        // "1.2.0"; "1.10" vs "1.9" compares 10 with 9 and returns a positive value.
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        int length = Math.max(a.length, b.length);
        for (int i = 0; i < length; i++) {
            int x = i < a.length ? parse(a[i]) : 0;
            int y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int parse(String v) {
        try {
            // Surrounding spaces are ignored; a part like "3-beta" is not a number and becomes 0.
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Качает обновление, проверяет SHA-256 и подпись Ed25519 и распаковывает в workDir/staged.
     * Возвращает каталог с распакованным пакетом.
     */
    public Path download(Available update, ProgressListener listener) throws IOException {
        // Refuses before any network or disk work when no key is built in.
        if (publicKey == null || publicKey.isBlank()) {
            throw new ApiException("NO_PUBLIC_KEY",
                    "Лаунчер собран без ключа проверки подписи — обновление отменено");
        }
        Files.createDirectories(workDir);
        if (listener != null) {
            listener.stage("Скачиваем обновление " + update.version());
        }
        byte[] bytes = api.getBytes(update.downloadUrl());
        // Both checks run on the bytes held in memory before anything is written, so a rejected
        // package never reaches workDir.
        if (!Sha256.matches(update.sha256(), Sha256.ofBytes(bytes))) {
            throw new IOException("Обновление повреждено: контрольная сумма не совпала");
        }
        if (!Ed25519Verifier.fromBase64(publicKey).verifyBase64(bytes, update.signature())) {
            throw new IOException("Подпись обновления неверна. Установка отменена.");
        }
        if (listener != null) {
            listener.stage("Распаковываем обновление");
        }
        Path staged = workDir.resolve("staged");
        // Clears the previous staged tree so leftovers are not copied. robocopy /MIR also deletes
        // from the install directory whatever is missing from staged, so staged must hold the full
        // package.
        deleteRecursively(staged);
        Files.createDirectories(staged);
        Path zip = workDir.resolve("update.zip");
        Files.write(zip, bytes);
        unzip(zip, staged);
        Files.deleteIfExists(zip);
        return staged;
    }

    /**
     * Пишет .bat, который ждёт завершения нашего процесса, robocopy'ит staged поверх каталога
     * установки, перезапускает лаунчер и удаляет себя; запускает его и немедленно завершает JVM.
     * <p>
     * Если лаунчер запущен не из каталога установки, бросает {@link IOException}.
     */
    public void applyAndRestart(Path staged) throws IOException {
        Path appDir = installDirectory();
        if (appDir == null) {
            throw new IOException("Обновление доступно только для установленной версии лаунчера");
        }
        Path script = workDir.resolve("apply-update.bat");
        // The script polls this PID once a second through tasklist and find, and copies only after
        // the PID is gone.
        long pid = ProcessHandle.current().pid();
        Path installedExe = appDir.resolve(exeNameIn(staged));
        // Lines are joined with CRLF for cmd; the trailing empty element ends the last line. chcp
        // 65001 lets cmd read the UTF-8 paths written below.
        String contents = String.join("\r\n",
                "@echo off",
                "chcp 65001 > nul",
                ":wait",
                "timeout /t 1 /nobreak > nul",
                "tasklist /fi \"PID eq " + pid + "\" | find \"" + pid + "\" > nul",
                "if not errorlevel 1 goto wait",
                "robocopy \"" + staged + "\" \"" + appDir + "\" /MIR /NFL /NDL /NJH /NJS /NP > nul",
                "rmdir /s /q \"" + staged + "\"",
                "start \"\" \"" + installedExe + "\"",
                "del \"%~f0\"",
                "");
        Files.writeString(script, contents, StandardCharsets.UTF_8);
        // Скрипт запускается отдельно и свёрнутым; он дождётся завершения нашего процесса.
        new ProcessBuilder("cmd", "/c", "start", "/min", "", script.toString())
                .directory(workDir.toFile())
                .start();
        // halt ends the JVM at once, without shutdown hooks, so the script can overwrite the
        // launcher's files.
        Runtime.getRuntime().halt(0);
    }

    /**
     * Имя exe внутри staged-пакета. Берём первое из {@link #EXE_NAMES}, которое там лежит;
     * если ни одного — имя по умолчанию.
     */
    static String exeNameIn(Path staged) {
        // Uses the exe name found in the new package, so the restart launches the file that was
        // just copied.
        for (String name : EXE_NAMES) {
            if (Files.isRegularFile(staged.resolve(name))) {
                return name;
            }
        }
        return EXE_NAMES[0];
    }

    /**
     * Каталог установки: родитель java.home, если в нём лежит один из известных exe лаунчера.
     * Иначе null.
     */
    public static Path installDirectory() {
        String home = System.getProperty("java.home");
        if (home == null || home.isBlank()) {
            return null;
        }
        // java.home points at the bundled runtime. Its parent counts as the install directory only
        // if a known exe sits there, so a run from a plain JDK gives null.
        Path runtimeDir = Paths.get(home).toAbsolutePath().normalize();
        Path candidate = runtimeDir.getParent();
        if (candidate == null) {
            return null;
        }
        for (String name : EXE_NAMES) {
            if (Files.isRegularFile(candidate.resolve(name))) {
                return candidate;
            }
        }
        return null;
    }

    /** Запущен ли лаунчер из каталога установки. */
    public static boolean isInstalled() {
        return installDirectory() != null;
    }

    /** Распаковка с защитой от path traversal: нормализация + startsWith(root). */
    private static void unzip(Path zipFile, Path targetDir) throws IOException {
        Path root = targetDir.toAbsolutePath().normalize();
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                Path target = root.resolve(entry.getName()).normalize();
                // Path.startsWith compares whole name components, so an entry like "../x", or one
                // resolving to a sibling such as "staged2", is rejected.
                if (!target.startsWith(root)) {
                    throw new IOException("Архив пытается записать файл вне каталога: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteRecursively(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (var stream = Files.walk(dir)) {
            // Reverse order puts every child before its parent directory, so each directory is
            // already empty when it is deleted.
            List<Path> paths = stream.sorted(Comparator.reverseOrder()).toList();
            for (Path p : paths) {
                Files.deleteIfExists(p);
            }
        }
    }

    /** Самообновление поддерживается только на Windows. */
    public static boolean supported() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }
}
