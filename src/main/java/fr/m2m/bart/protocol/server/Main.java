package fr.m2m.bart.protocol.server;

import fr.m2m.bart.device.DeviceStandIn;

/**
 * Starts the protocol server on the acquisition system and serves one client after another.
 * Arguments: [tcpPort] [udpPort], 5000 and 5001 when absent.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        int udpPort = args.length > 1 ? Integer.parseInt(args[1]) : 5001;
        ProtocolServer server = new ProtocolServer(new DeviceStandIn(), udpPort);
        // Each pass serves one client; a false return, port unusable or client refused, exits with
        // status 1.
        while (server.connect(tcpPort, () -> true)) {
            while (server.isConnected()) {
                // Polls every 50 ms, since connect returns while its client is still being served.
                Thread.sleep(50);
            }
        }
        System.exit(1);
    }
}
