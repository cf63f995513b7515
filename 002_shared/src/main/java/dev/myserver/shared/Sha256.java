/*
 * Computes SHA-256 digests as lowercase hex, either of a byte array or streamed from a file, and
 * compares hex strings without regard to case.
 */
package dev.myserver.shared;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** SHA-256 в виде hex нижнего регистра. */
public final class Sha256 {

    private Sha256() {
    }

    /**
     * Returns a fresh digest on each call, since a MessageDigest keeps state between updates.
     */
    public static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so the checked exception becomes an
            // unchecked one.
            throw new IllegalStateException("SHA-256 недоступен", e);
        }
    }

    public static String toHex(byte[] digest) {
        return HexFormat.of().formatHex(digest);
    }

    public static String ofBytes(byte[] data) {
        return toHex(newDigest().digest(data));
    }

    /** Хеш файла, читается потоком. */
    public static String ofFile(Path file) throws IOException {
        MessageDigest digest = newDigest();
        try (InputStream in = Files.newInputStream(file)) {
            // Reading in 64 KiB chunks keeps memory flat for large files. Only the bytes read are
            // fed in, because the last read may fill the buffer only partly.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    /** Сравнение без учёта регистра; null с любой стороны — не совпало. */
    public static boolean matches(String expected, String actual) {
        // Ignoring case lets an uppercase expected hash match the lowercase output of toHex.
        return expected != null && actual != null && expected.equalsIgnoreCase(actual);
    }
}
