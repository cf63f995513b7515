package dev.myserver.launcher.update;

import dev.myserver.shared.ClientManifest;
import dev.myserver.shared.ManifestEntry;
import dev.myserver.shared.SafePath;
import dev.myserver.shared.Sha256;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Сверяет манифест с тем, что лежит в папке игры, и выдаёт план работ. Сам ничего не качает и не
 * удаляет — только решает, что нужно.
 *
 * <p>Правила:
 * <ul>
 *   <li>файл есть, хеш сошёлся — ничего не делаем;</li>
 *   <li>файла нет — скачиваем;</li>
 *   <li>хеш не сошёлся и файл {@code managed} — скачиваем поверх;</li>
 *   <li>хеш не сошёлся, а файл не managed — не трогаем, считаем пропущенным;</li>
 *   <li>файлы в managed-корнях, которых нет в манифесте, — удаляем. Вне этих корней план ничего
 *       не удаляет.</li>
 * </ul>
 */
public final class UpdateEngine {

    /** Корни, которыми лаунчер вправе распоряжаться: всё, чего нет в манифесте, удаляется. */
    private static final Set<String> MANAGED_ROOTS = Set.of("mods", "resourcepacks");

    private final Path gameDir;

    /**
     * @param gameDir корень папки игры
     */
    public UpdateEngine(Path gameDir) {
        // Normalized once so the paths put into expected match the normalized form checked in
        // findObsolete.
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }

    /**
     * Строит план. Диск только читается, состояние не меняется — можно звать сколько угодно.
     */
    public SyncPlan plan(ClientManifest manifest) throws IOException {
        List<ManifestEntry> toDownload = new ArrayList<>();
        Set<Path> expected = new HashSet<>();
        int upToDate = 0;
        int playerOwnedSkipped = 0;

        for (ManifestEntry entry : manifest.files()) {
            Path target = SafePath.resolve(gameDir, entry.path());
            // Every manifest path is recorded, whether it is then up to date, downloaded or
            // skipped, so none of them is ever reported obsolete.
            expected.add(target);

            if (!Files.isRegularFile(target)) {
                toDownload.add(entry);
                continue;
            }
            // Reads and hashes the whole file each time plan runs.
            String actual = Sha256.ofFile(target);
            if (Sha256.matches(entry.sha256(), actual)) {
                upToDate++;
            } else if (entry.managed()) {
                // файл есть, но содержимое не то — managed перекачиваем поверх
                toDownload.add(entry);
            } else {
                // player-owned файл с чужим хешем — оставляем как есть
                playerOwnedSkipped++;
            }
        }

        // Only files are listed, never directories, so empty folders in the managed roots stay.
        List<Path> obsolete = findObsolete(expected);
        return new SyncPlan(toDownload, obsolete, upToDate, playerOwnedSkipped);
    }

    /**
     * Ищет в managed-корнях файлы, которых нет в манифесте. Вне этих корней не ходит.
     */
    private List<Path> findObsolete(Set<Path> expected) throws IOException {
        List<Path> obsolete = new ArrayList<>();
        for (String root : MANAGED_ROOTS) {
            Path dir = gameDir.resolve(root);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // The visited path is normalized the same way as the entries in expected;
                    // paths in a different form would not match, and the file would be marked
                    // obsolete.
                    if (!expected.contains(file.toAbsolutePath().normalize())) {
                        obsolete.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        return obsolete;
    }

    /**
     * Лежит ли относительный путь в одном из managed-корней. Имя корня сравнивается без учёта
     * регистра — {@code MODS/x.jar} тоже подходит.
     */
    public static boolean isInManagedRoot(String relativePath) {
        if (relativePath == null || relativePath.isBlank()) {
            return false;
        }
        // Backslashes are accepted, so "MODS\x.jar" gives root "mods" and returns true. slash <= 0
        // rejects names without a folder and paths starting with a slash.
        String path = relativePath.replace('\\', '/');
        int slash = path.indexOf('/');
        if (slash <= 0) {
            return false;
        }
        return MANAGED_ROOTS.contains(path.substring(0, slash).toLowerCase(Locale.ROOT));
    }

    public Path gameDir() {
        return gameDir;
    }
}
