/*
 * Tests the voice relay with real UDP datagrams on loopback. Each test gets a free port written
 * into config. It reads each player's advertised port and token from the /voice reply. It then
 * sends framed datagrams from one socket per player. A payload is expected to reach players within
 * thirty blocks in the same world, and a token is bound to the first address that used it. A
 * packet that is not forwarded shows up as a 500 ms receive timeout.
 */
package com.fensafen.module.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fensafen.StandIn;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sends real datagrams on loopback: a one-byte token length, the token, then the payload. */
class VoiceJobsTest {
    /**
     * Captures the port and the token from the /voice reply.
     */
    private static final Pattern SESSION = Pattern.compile("UDP port (\\d+), token (\\w+)");

    @TempDir
    File root;
    /**
     * Set by freePort before each test and written to config; token() checks the advertised port
     * against it.
     */
    private int port;

    @BeforeEach
    void freePort() throws Exception {
        // Binding port 0 lets the system choose a free port, which is closed again before the
        // server starts, so the server can bind that port.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        File data = new File(root, "plugins/FensaFen");
        data.mkdirs();
        Files.writeString(new File(data, "config.yml").toPath(), "voice:\n  udp-port: " + port + "\n");
    }

    /**
     * Runs /voice as the named player and parses the first output line; calling it again yields a
     * new token, which the address-binding test relies on.
     */
    private String token(StandIn server, String name) throws Exception {
        Matcher session = SESSION.matcher(server.run("as " + name + " /voice").get(0));
        session.find();
        assertEquals(port, Integer.parseInt(session.group(1)));
        return session.group(2);
    }

    /**
     * Frames the datagram with a single length byte, then the token, then the payload. A
     * 6-character token with payload hi gives 1 + 6 + 2 = 9 bytes, with the first byte being 6.
     * The socket is returned unchanged.
     */
    private DatagramSocket send(DatagramSocket socket, String token, String payload) throws Exception {
        byte[] head = token.getBytes(StandardCharsets.US_ASCII);
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[1 + head.length + body.length];
        data[0] = (byte) head.length;
        System.arraycopy(head, 0, data, 1, head.length);
        System.arraycopy(body, 0, data, 1 + head.length, body.length);
        socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
        // Gives the server time to handle the packet before the next send or receive.
        Thread.sleep(100);
        return socket;
    }

    private static DatagramSocket socket() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A receive with nothing arriving within 500 ms throws SocketTimeoutException, which the
        // tests use to prove a packet was not forwarded.
        socket.setSoTimeout(500);
        return socket;
    }

    private static String receive(DatagramSocket socket) throws Exception {
        // A 512-byte buffer; longer datagrams would be cut to fit.
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    void playersWithinThirtyBlocksInOneWorldHearEachOther() throws Exception {
        try (StandIn server = new StandIn(root);
             DatagramSocket alice = socket(); DatagramSocket bob = socket();
             DatagramSocket carol = socket(); DatagramSocket dave = socket()) {
            // Bob and Carol stand at x 30.5 and -30.5, and Dave is in the nether; only Bob is
            // expected to hear Alice.
            server.run("join Alice", "join Bob", "join Carol", "join Dave",
                    "move Bob 30.5 64 0.5", "move Carol -30.5 64 0.5", "move Dave nether 0.5 64 0.5", "tick 5");
            String aliceToken = token(server, "Alice");
            String bobToken = token(server, "Bob");
            // The empty payloads tie each listener's socket address to its session before Alice
            // speaks.
            send(bob, bobToken, "");
            send(carol, token(server, "Carol"), "");
            send(dave, token(server, "Dave"), "");
            send(alice, aliceToken, "hi");
            assertEquals("hi", receive(bob));
            assertThrows(SocketTimeoutException.class, () -> receive(carol));
            assertThrows(SocketTimeoutException.class, () -> receive(dave));
            send(bob, bobToken, "yo");
            assertEquals("yo", receive(alice));
        }
    }

    @Test
    void sessionIsBoundToItsFirstSourceAddress() throws Exception {
        try (StandIn server = new StandIn(root);
             DatagramSocket alice = socket(); DatagramSocket other = socket(); DatagramSocket bob = socket()) {
            server.run("join Alice", "join Bob", "tick 5");
            String aliceToken = token(server, "Alice");
            send(bob, token(server, "Bob"), "");
            // The first datagram binds Alice's token to the alice socket's address.
            send(alice, aliceToken, "first");
            assertEquals("first", receive(bob));
            // The same token sent from a different socket is not relayed.
            send(other, aliceToken, "spoofed");
            assertThrows(SocketTimeoutException.class, () -> receive(bob));
            // A fresh token from /voice can be used from the new address.
            send(other, token(server, "Alice"), "new session");
            assertEquals("new session", receive(bob));
        }
    }
}
