package com.fensafen.module.auth.netty;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Key material and the server hash of the premium encryption handshake.
 */
public final class CryptoUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtils() {
    }

    /**
     * A fresh 1024-bit RSA key pair; its public key goes to the client in the encryption request.
     */
    public static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("RSA key generation unavailable", ex);
        }
    }

    /**
     * Four random bytes the client must send back encrypted with the public key.
     */
    public static byte[] generateVerifyToken() {
        byte[] token = new byte[4];
        RANDOM.nextBytes(token);
        return token;
    }

    /**
     * SHA-1 over the server id (ISO-8859-1 bytes), the shared secret and the encoded public key,
     * written as a signed hexadecimal number: a digest whose top bit is set gives a leading '-'.
     */
    public static String serverHash(String serverId, byte[] secret, byte[] publicKey) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(serverId.getBytes(StandardCharsets.ISO_8859_1));
            digest.update(secret);
            digest.update(publicKey);
            return new BigInteger(digest.digest()).toString(16);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("SHA-1 unavailable", ex);
        }
    }
}
