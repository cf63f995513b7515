/*
 * Creates a PKCE pair. 32 random bytes become a 43-character unpadded URL-safe Base64 verifier.
 * The challenge uses the same encoding on the digest from Sha256.newDigest over the verifier's
 * ASCII bytes.
 */
package dev.myserver.launcher.auth;

import dev.myserver.shared.Sha256;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/** PKCE-пара по RFC 7636 (S256): verifier остаётся у лаунчера, challenge уходит на сайт. */
public record Pkce(String verifier, String challenge) {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static Pkce generate() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String verifier = base64Url(bytes);
        byte[] hash = Sha256.newDigest().digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return new Pkce(verifier, base64Url(hash));
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
