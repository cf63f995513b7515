// Стоит вместо готовых jar-файлов Mojang и Forge: собирает jar из собственных классов стендов
// (клиент, библиотека и установщик Forge, нативы), побайтно одинаково при каждой сборке.
package dev.myserver.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Jar из классов стендов. Время записей постоянно, поэтому у одинакового набора и sha1 один. */
final class Jars {

    private static final LocalDateTime TIME = LocalDateTime.of(2023, 6, 12, 12, 0);

    private Jars() {
    }

    /**
     * @param mainClass Main-Class манифеста или {@code null} (тогда без манифеста)
     * @param files     прочие записи: имя — содержимое
     * @param classes   классы, чьи .class-файлы читаются из кода самих стендов
     */
    static byte[] of(String mainClass, Map<String, byte[]> files, Class<?>... classes) throws IOException {
        Map<String, byte[]> entries = new TreeMap<>(files);
        for (Class<?> type : classes) {
            String name = type.getName().replace('.', '/') + ".class";
            try (InputStream in = Jars.class.getResourceAsStream("/" + name)) {
                if (in == null) {
                    throw new IOException("Не найден класс стенда: " + name);
                }
                entries.put(name, in.readAllBytes());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (mainClass != null) {
                put(zip, "META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\r\nMain-Class: " + mainClass + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                put(zip, entry.getKey(), entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTimeLocal(TIME);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
