package dev.myserver.shared;

import java.nio.file.Path;

/**
 * Один файл сборки. {@code path} проверяется {@link SafePath} при создании записи и ещё
 * раз в {@link #resolveIn(Path)}.
 */
public record ManifestEntry(String path, String sha256, long size, boolean managed, boolean required) {

    public ManifestEntry {
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException("path обязателен");
        }
        // Null means the path is acceptable; otherwise a short reason goes into the message.
        String problem = SafePath.reject(path);
        if (problem != null) {
            throw new IllegalArgumentException("Недопустимый path (" + problem + "): " + path);
        }
        // Only lowercase hex passes; ManifestCodec lowercases the hash before constructing.
        if (sha256 == null || !sha256.matches("^[0-9a-f]{64}$")) {
            throw new IllegalArgumentException(
                    "sha256 должен быть 64 hex-символа нижнего регистра: " + sha256);
        }
        // Zero is allowed, for empty files.
        if (size < 0) {
            throw new IllegalArgumentException("size не может быть отрицательным");
        }
    }

    /**
     * Абсолютный путь файла внутри gameDir; путь, выходящий за gameDir, отвергается.
     */
    public Path resolveIn(Path gameDir) {
        // The rules are applied again here, and the result is also checked to stay under gameDir.
        return SafePath.resolve(gameDir, path);
    }
}
