package fr.m2m.bart.protocol.server;

import fr.m2m.bart.actions.EnumActionErrCode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Lets a client on the network find the server: every datagram received on the UDP port is
 * answered, to its sender, with "ANS_[OK]\r\n".
 */
public class UdpServer {

    private final DatagramSocket socket;
    private final ProtocolServer server;
    private Thread thread;

    public UdpServer(int port, ProtocolServer server) throws SocketException {
        // Binding here throws on a port in use, so the constructor fails, not open().
        this.socket = new DatagramSocket(port);
        this.server = server;
    }

    /**
     * Starts the answering thread, unless it already runs.
     */
    public void open() {
        if (this.thread != null && this.thread.isAlive()) {
            return;
        }
        this.thread = new Thread(this::answer);
        this.thread.setName("Bart protocol UDP");
        // Daemon, so a thread blocked in receive never keeps the JVM running.
        this.thread.setDaemon(true);
        this.thread.start();
    }

    private void answer() {
        // Built once: the answer never depends on the request's content.
        byte[] answer = this.server.formatAnswerString(this.server.buildMessageHeader(EnumActionErrCode.SUCCESS)).getBytes();
        // Longer datagrams are truncated to 1024 bytes, which is harmless as their content is
        // ignored.
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                this.socket.receive(request);
                // Replies to the sender's own address and port, so any client can probe.
                this.socket.send(new DatagramPacket(answer, answer.length, request.getAddress(), request.getPort()));
            }
        } catch (IOException e) {
            // The thread ends; the next open() starts another.
            e.printStackTrace();
        }
    }
}
