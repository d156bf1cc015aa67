/*
 * Checks that a ProtocolServer whose action handler always returns SUCCESS answers a UDP datagram
 * sent over loopback while connect runs on another thread, replying ANS_[OK] followed by CRLF.
 */
package fr.m2m.bart.protocol.server;

import fr.m2m.bart.actions.EnumActionErrCode;
import org.junit.jupiter.api.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UdpServerTest {

    @Test
    void answersEveryDatagramOnceConnectHasBegun() throws Exception {
        int udpPort;
        // Binding port 0 makes the system pick a free port, which is read and then released for
        // the server.
        try (DatagramSocket free = new DatagramSocket(0)) {
            udpPort = free.getLocalPort();
        }
        ProtocolServer server = new ProtocolServer(action -> EnumActionErrCode.SUCCESS, udpPort);
        Thread connect = new Thread(() -> server.connect(0, () -> true));
        // Daemon, so a connect call that keeps blocking cannot stop the JVM from exiting.
        connect.setDaemon(true);
        connect.start();

        try (DatagramSocket client = new DatagramSocket()) {
            // Without a reply, receive throws SocketTimeoutException after 5 s instead of hanging.
            client.setSoTimeout(5000);
            byte[] hello = "hello".getBytes();
            client.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), udpPort));
            DatagramPacket answer = new DatagramPacket(new byte[64], 64);
            client.receive(answer);
            assertEquals("ANS_[OK]\r\n", new String(answer.getData(), 0, answer.getLength()));
        }
    }
}
