package dev.myserver.launcher.update;

import dev.myserver.shared.ManifestEntry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Результат сравнения манифеста с локальной папкой игры: что скачать, что удалить и что уже на месте.
 */
public final class SyncPlan {

    private final List<ManifestEntry> toDownload;
    private final List<Path> toDelete;
    private final int upToDate;
    private final int playerOwnedSkipped;

    SyncPlan(List<ManifestEntry> toDownload, List<Path> toDelete, int upToDate, int playerOwnedSkipped) {
        // Copies the lists so later changes by the caller do not reach the plan; List.copyOf
        // rejects null elements.
        this.toDownload = List.copyOf(toDownload);
        this.toDelete = List.copyOf(toDelete);
        this.upToDate = upToDate;
        this.playerOwnedSkipped = playerOwnedSkipped;
    }

    /** Файлы для скачивания: отсутствуют локально либо есть, но не совпали по хешу. */
    public List<ManifestEntry> toDownload() {
        return Collections.unmodifiableList(toDownload);
    }

    /** Файлы на удаление: лежат в managed-корнях, но в манифесте не числятся. */
    public List<Path> toDelete() {
        return Collections.unmodifiableList(toDelete);
    }

    public int upToDate() {
        return upToDate;
    }

    /** Сколько player-owned файлов с чужим хешем пропущено. */
    public int playerOwnedSkipped() {
        return playerOwnedSkipped;
    }

    /** true — нечего скачивать и нечего удалять. */
    public boolean isEmpty() {
        // Skipped player-owned files do not count, so a plan holding only those is empty.
        return toDownload.isEmpty() && toDelete.isEmpty();
    }

    /** Сколько всего байтов придётся скачать. */
    public long bytesToDownload() {
        long total = 0;
        // Uses manifest sizes: entries of 1500 and 2500 bytes give 4000.
        for (ManifestEntry entry : toDownload) {
            total += entry.size();
        }
        return total;
    }

    public String summary() {
        if (isEmpty()) {
            return "Всё актуально";
        }
        // Gives e.g. "скачать 3, удалить 1"; a zero count is left out.
        List<String> parts = new ArrayList<>();
        if (!toDownload.isEmpty()) {
            parts.add("скачать " + toDownload.size());
        }
        if (!toDelete.isEmpty()) {
            parts.add("удалить " + toDelete.size());
        }
        return String.join(", ", parts);
    }

    @Override
    public String toString() {
        return "SyncPlan{скачать=" + toDownload.size()
                + ", удалить=" + toDelete.size()
                + ", актуально=" + upToDate + "}";
    }
}
