package dev.myserver.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

class ManifestTest {

    private static final String HASH = "ab".repeat(32);

    private static ClientManifest manifest(String baseUrl, List<ManifestEntry> files) {
        return new ClientManifest(1, "build-7", "1.20.1", "47.2.0", "play.example", 25565,
                baseUrl, "2026-12-01T10:00:00Z", files);
    }

    @Test
    void writtenManifestParsesBackTheSame() {
        ClientManifest original = manifest("https://cdn.example/files/", List.of(
                new ManifestEntry("mods/a b.jar", HASH, 10, true, true),
                new ManifestEntry("config/x.toml", HASH, 0, false, false)));
        String json = ManifestCodec.write(original);
        ClientManifest parsed = ManifestCodec.parse(json.getBytes(StandardCharsets.UTF_8));

        assertEquals(json, ManifestCodec.write(parsed));
        assertEquals(original.files(), parsed.files());
        assertEquals(10, parsed.totalBytes());
        assertEquals("https://cdn.example/files/mods/a%20b.jar", parsed.downloadUrlFor(parsed.files().get(0)));
        // Хеш в верхнем регистре приводится к нижнему, флаги по умолчанию — true.
        ClientManifest upper = ManifestCodec.parse(json.replace(HASH, HASH.toUpperCase())
                .replace(",\"managed\":false,\"required\":false", ""));
        assertEquals(HASH, upper.files().get(1).sha256());
        assertTrue(upper.files().get(1).managed());
    }

    @Test
    void codecRejectsBrokenJson() {
        String good = ManifestCodec.write(manifest("https://cdn.example/", List.of(
                new ManifestEntry("mods/a.jar", HASH, 1, true, true))));
        assertThrows(IllegalArgumentException.class, () -> ManifestCodec.parse("{not json"));
        assertThrows(IllegalArgumentException.class, () -> ManifestCodec.parse("[1]"));
        assertThrows(IllegalArgumentException.class, () -> ManifestCodec.parse(good.replace("\"files\"", "\"other\"")));
        IllegalArgumentException entry = assertThrows(IllegalArgumentException.class,
                () -> ManifestCodec.parse(good.replace("\"size\":1", "\"size\":\"1\"")));
        assertTrue(entry.getMessage().startsWith("files[0]"), entry.getMessage());
        assertThrows(IllegalArgumentException.class,
                () -> ManifestCodec.parse(good.replace("\"serverPort\":25565", "\"serverPort\":\"25565\"")));
        IllegalArgumentException version = assertThrows(IllegalArgumentException.class,
                () -> ManifestCodec.parse(good.replace("\"manifestVersion\":1", "\"manifestVersion\":2")));
        assertTrue(version.getMessage().contains("версия"), version.getMessage());
    }

    @Test
    void manifestKeepsItsInvariants() {
        ManifestEntry a = new ManifestEntry("mods/Mod.jar", HASH, 1, true, true);
        assertThrows(IllegalArgumentException.class,
                () -> manifest("https://x/", List.of(a, new ManifestEntry("MODS/mod.jar", HASH, 1, true, true))));
        assertThrows(IllegalArgumentException.class, () -> manifest("http://cdn.example/", List.of()));
        assertEquals("http://127.0.0.1:8080/files/", manifest("http://127.0.0.1:8080/files/", List.of()).baseUrl());
        assertThrows(IllegalArgumentException.class, () -> new ClientManifest(1, " ", "1.20.1", "47", "h", 1,
                "https://x/", null, List.of()));
        assertThrows(IllegalArgumentException.class, () -> new ClientManifest(1, "b", "1.20.1", "47", "h", 65536,
                "https://x/", null, List.of()));
        assertThrows(IllegalArgumentException.class, () -> manifest("https://x/", Arrays.asList(a, null)));
        assertThrows(IllegalArgumentException.class, () -> new ManifestEntry("mods/a.jar", "AB".repeat(32), 1, true, true));
        assertThrows(IllegalArgumentException.class, () -> new ManifestEntry("mods/a.jar", HASH, -1, true, true));
        List<ManifestEntry> files = new ArrayList<>(List.of(a));
        ClientManifest m = manifest("https://x/", files);
        files.clear();
        assertEquals(1, m.files().size());
        assertThrows(UnsupportedOperationException.class, () -> m.files().clear());
    }

    @Test
    void safePathRejectsEscapesAndWindowsTraps(@org.junit.jupiter.api.io.TempDir Path root) {
        for (String bad : new String[] {"", "/etc/passwd", "C:/x", "a\\b", "a//b", "../x", "mods/./a", "a/..",
                "mods/a.jar.", "mods/ a", "mods/a ", "CON", "mods/nul.txt", "lpt1", "a\u0001b", "x".repeat(201)}) {
            assertFalse(SafePath.isValid(bad), bad);
            assertThrows(IllegalArgumentException.class, () -> SafePath.resolve(root, bad), bad);
        }
        assertNull(SafePath.reject("mods/COM0.jar"));
        assertEquals(root.toAbsolutePath().resolve("mods/a.jar"), SafePath.resolve(root, "mods/a.jar"));
    }

    @Test
    void ed25519AcceptsOnlyTheSignedBytes() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] encoded = pair.getPublic().getEncoded();
        String publicKey = Base64.getEncoder().encodeToString(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
        byte[] data = "{\"manifestVersion\":1}".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(pair.getPrivate());
        signer.update(data);
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        Ed25519Verifier verifier = Ed25519Verifier.fromBase64(publicKey);
        assertTrue(verifier.verifyBase64(data, signature));
        byte[] tampered = data.clone();
        tampered[2] ^= 1;
        assertFalse(verifier.verifyBase64(tampered, signature));
        assertFalse(verifier.verifyBase64(data, "not base64!"));
        assertFalse(verifier.verifyBase64(data, Base64.getEncoder().encodeToString(new byte[10])));
        assertThrows(IllegalArgumentException.class, () -> Ed25519Verifier.fromRawKey(new byte[31]));
    }
}
