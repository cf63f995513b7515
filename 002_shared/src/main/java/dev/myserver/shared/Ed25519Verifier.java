/*
 * Turns a raw 32-byte Ed25519 public key, given directly or as base64, into a JDK PublicKey once,
 * then checks 64-byte signatures against it. The two static factories throw
 * IllegalArgumentException for a bad key. The verify methods never throw: every failure, including
 * malformed input, comes back as false. The only state is the final key, and each verify call
 * builds its own Signature object, so calls share no mutable state.
 */
package dev.myserver.shared;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Проверка Ed25519-подписи средствами JDK. Сырой 32-байтный публичный ключ
 * оборачивается в X.509 SubjectPublicKeyInfo с помощью фиксированного DER-префикса.
 */
public final class Ed25519Verifier {

    /**
     * SubjectPublicKeyInfo для Ed25519 без 32 байт самого ключа:
     * SEQUENCE { SEQUENCE { OID 1.3.101.112 }, BIT STRING { 0x00 <32 байта> } }.
     * Префикс одинаков для всех ключей Ed25519.
     */
    private static final byte[] DER_PREFIX = new byte[]{
            0x30, 0x2a,
            0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70,
            0x03, 0x21, 0x00
    };

    public static final int PUBLIC_KEY_BYTES = 32;
    public static final int SIGNATURE_BYTES = 64;

    private final PublicKey publicKey;

    private Ed25519Verifier(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /** Из base64-строки. */
    public static Ed25519Verifier fromBase64(String base64PublicKey) {
        if (base64PublicKey == null || base64PublicKey.isBlank()) {
            throw new IllegalArgumentException("Публичный ключ не задан");
        }
        byte[] raw;
        try {
            // Surrounding whitespace is trimmed first; any other character outside the base64
            // alphabet makes the decoder throw, and that is rethrown with a clearer message.
            raw = Base64.getDecoder().decode(base64PublicKey.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Публичный ключ не является корректным base64", e);
        }
        // The decoded length is not checked here, so base64 of the wrong length fails in
        // fromRawKey, whose message reports the byte count.
        return fromRawKey(raw);
    }

    /** Из сырых 32 байт. */
    public static Ed25519Verifier fromRawKey(byte[] rawPublicKey) {
        if (rawPublicKey == null || rawPublicKey.length != PUBLIC_KEY_BYTES) {
            throw new IllegalArgumentException("Публичный ключ Ed25519 должен быть "
                    + PUBLIC_KEY_BYTES + " байт, получено "
                    + (rawPublicKey == null ? 0 : rawPublicKey.length));
        }
        // The encoded key is the 12-byte prefix followed by the 32 key bytes, 44 bytes in all.
        byte[] der = new byte[DER_PREFIX.length + PUBLIC_KEY_BYTES];
        System.arraycopy(DER_PREFIX, 0, der, 0, DER_PREFIX.length);
        System.arraycopy(rawPublicKey, 0, der, DER_PREFIX.length, PUBLIC_KEY_BYTES);
        try {
            // A missing Ed25519 provider and key bytes the KeyFactory rejects both surface as
            // GeneralSecurityException and are rethrown as IllegalArgumentException.
            PublicKey key = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(der));
            return new Ed25519Verifier(key);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Не удалось разобрать публичный ключ Ed25519", e);
        }
    }

    /** Проверяет {@code signature} для {@code data}. Любая ошибка — false. */
    public boolean verify(byte[] data, byte[] signature) {
        // A signature of any length other than 64 is rejected here, before a provider is ever
        // looked up.
        if (data == null || signature == null || signature.length != SIGNATURE_BYTES) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            // A missing algorithm and a wrong signature both come back as false.
            return false;
        }
    }

    /** {@link #verify(byte[], byte[])} для подписи в base64. */
    public boolean verifyBase64(byte[] data, String base64Signature) {
        if (base64Signature == null || base64Signature.isBlank()) {
            return false;
        }
        try {
            // Bad base64 makes the decoder throw IllegalArgumentException, which becomes false
            // like any other failure.
            return verify(data, Base64.getDecoder().decode(base64Signature.trim()));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
