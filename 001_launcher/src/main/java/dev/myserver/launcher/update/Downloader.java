package dev.myserver.launcher.update;

import dev.myserver.shared.ClientManifest;
import dev.myserver.shared.ManifestEntry;
import dev.myserver.shared.SafePath;
import dev.myserver.shared.Sha256;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;

/**
 * Скачивает файлы из плана и гарантирует, что на диск попадут ровно те байты, чей SHA-256 указан в
 * манифесте. Хеш считаем «на лету» пока пишем, отдельным проходом файл не перечитываем. Файл пишется
 * во временный, проверяется, и только после этого атомарно переименовывается.
 */
public final class Downloader {

    private static final Duration TIMEOUT = Duration.ofMinutes(5);
    private static final int BUFFER_SIZE = 64 * 1024;

    private final HttpClient http;
    private final Path gameDir;

    public Downloader(Path gameDir) {
        // Stored absolute and normalized so the startsWith check in apply compares paths in the
        // same form.
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /** Наблюдатель за прогрессом. По умолчанию — тихий, методы опциональны. */
    public interface ProgressListener {
        default void onFileStart(ManifestEntry entry, int index, int total) {
        }

        default void onBytes(ManifestEntry entry, long downloaded, long totalBytes) {
        }

        default void onFileDone(ManifestEntry entry, int index, int total) {
        }

        default void onDeleted(Path file) {
        }

        default void onFinished(SyncPlan plan) {
        }
    }

    /** Скачивает один файл, сверяет хеш, кладёт на диск. Бросает IOException при любом расхождении. */
    public void download(ClientManifest manifest, ManifestEntry entry, ProgressListener listener) throws IOException {
        Path target = SafePath.resolve(gameDir, entry.path());
        // The temp file sits beside the target, keeping the atomic move on one file system; an
        // unverified file never takes the target's name.
        Path temp = target.resolveSibling(target.getFileName() + ".part");
        Files.createDirectories(target.getParent());

        URI uri = URI.create(manifest.downloadUrlFor(entry));
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(TIMEOUT).GET().build();

        HttpResponse<InputStream> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears, so callers
            // still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Загрузка прервана: " + entry.path(), e);
        }
        // Only 200 counts as success; redirects are already followed by the client.
        if (response.statusCode() != 200) {
            // The unread body still holds the connection until it is closed.
            response.body().close();
            throw new IOException("Не удалось скачать " + entry.path()
                    + ": сервер ответил " + response.statusCode());
        }

        MessageDigest digest = Sha256.newDigest();
        long downloaded = 0;
        try (InputStream body = response.body(); OutputStream out = Files.newOutputStream(temp)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = body.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // Hashes exactly the bytes just written, so the check below covers the file on
                // disk without a second read.
                digest.update(buffer, 0, read);
                downloaded += read;
                if (listener != null) {
                    listener.onBytes(entry, downloaded, entry.size());
                }
            }
        } catch (IOException e) {
            // Try-with-resources has already closed the stream here, so the partial file can be
            // removed before rethrowing.
            Files.deleteIfExists(temp);
            throw e;
        }

        String actual = Sha256.toHex(digest.digest());
        if (!Sha256.matches(entry.sha256(), actual)) {
            Files.deleteIfExists(temp);
            throw new IOException("Файл повреждён: " + entry.path()
                    + " (ожидался " + entry.sha256().substring(0, 12) + "…, получен "
                    + actual.substring(0, 12) + "…)");
        }

        // Файл проверен — атомарно ставим его на место, заменяя старый.
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Выполняет план целиком: скачивает файлы из toDownload, затем удаляет устаревшие. */
    public void apply(ClientManifest manifest, SyncPlan plan, ProgressListener listener) throws IOException {
        int total = plan.toDownload().size();
        int index = 0;
        // The first failed download stops the loop; files already moved stay replaced and no
        // deletion runs. index is zero-based at start and counts finished files at done: with 3
        // files, start gets 0, 1, 2 and done gets 1, 2, 3.
        for (ManifestEntry entry : plan.toDownload()) {
            if (listener != null) {
                listener.onFileStart(entry, index, total);
            }
            download(manifest, entry, listener);
            index++;
            if (listener != null) {
                listener.onFileDone(entry, index, total);
            }
        }
        // Удаляем лишнее, но только внутри gameDir — даже если в плане окажется чужой путь.
        for (Path obsolete : plan.toDelete()) {
            Path normalized = obsolete.toAbsolutePath().normalize();
            // The first path outside gameDir aborts the loop; deletions before it have already
            // happened.
            if (!normalized.startsWith(gameDir)) {
                throw new IOException("Отказ удалять файл вне каталога игры: " + normalized);
            }
            Files.deleteIfExists(normalized);
            if (listener != null) {
                listener.onDeleted(normalized);
            }
        }
        if (listener != null) {
            listener.onFinished(plan);
        }
    }
}
