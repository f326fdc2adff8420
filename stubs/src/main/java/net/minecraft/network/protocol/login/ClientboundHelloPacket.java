// Stand-in for the Paper server API (not the real server): the encryption request, with the
// server's public key and the verify token the client must send back encrypted.
package net.minecraft.network.protocol.login;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class ClientboundHelloPacket {
    private final String serverId;
    private final byte[] publicKey;
    private final byte[] challenge;
    private final boolean shouldAuthenticate;

    public ClientboundHelloPacket(String serverId, byte[] publicKey, byte[] challenge, boolean shouldAuthenticate) {
        this.serverId = serverId;
        this.publicKey = publicKey;
        this.challenge = challenge;
        this.shouldAuthenticate = shouldAuthenticate;
    }

    public String getServerId() { return serverId; }
    public byte[] getChallenge() { return challenge; }
    public boolean shouldAuthenticate() { return shouldAuthenticate; }

    public PublicKey getPublicKey() throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
    }
}
