// Stand-in for the Paper server API (not the real server): the encryption response, the shared
// secret and the verify token, each encrypted with the server's public key (RSA, PKCS#1 padding).
package net.minecraft.network.protocol.login;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ServerboundKeyPacket {
    private final byte[] keybytes;
    private final byte[] encryptedChallenge;

    public ServerboundKeyPacket(SecretKey secretKey, PublicKey publicKey, byte[] challenge) throws GeneralSecurityException {
        this.keybytes = crypt(Cipher.ENCRYPT_MODE, publicKey, secretKey.getEncoded());
        this.encryptedChallenge = crypt(Cipher.ENCRYPT_MODE, publicKey, challenge);
    }

    public SecretKey getSecretKey(PrivateKey key) throws GeneralSecurityException {
        return new SecretKeySpec(crypt(Cipher.DECRYPT_MODE, key, keybytes), "AES");
    }

    /** False also when the token does not decrypt. */
    public boolean isChallengeValid(byte[] challenge, PrivateKey key) {
        try {
            return Arrays.equals(challenge, crypt(Cipher.DECRYPT_MODE, key, encryptedChallenge));
        } catch (GeneralSecurityException ex) {
            return false;
        }
    }

    private static byte[] crypt(int mode, Key key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }
}
