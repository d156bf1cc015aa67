package fr.m2m.bart.interfaces;

/**
 * The server side of the protocol: serves one client at a time on a TCP port.
 */
public interface IBartProtocolServer {

    /**
     * Waits for a client on the port, asks the callback whether to keep it, and serves it.
     *
     * @return false when the port can't be opened or the callback refuses the client
     */
    boolean connect(int port, IConnectionFinalizer callback);

    /**
     * True while a client is served; Main polls it to know when to accept the next.
     */
    boolean isConnected();

    /**
     * Ends the current client's session; connect can then take another.
     */
    void disconnect();

    /**
     * Decides, once a client has connected, whether the connection is kept.
     */
    @FunctionalInterface
    interface IConnectionFinalizer {
        boolean run();
    }
}
