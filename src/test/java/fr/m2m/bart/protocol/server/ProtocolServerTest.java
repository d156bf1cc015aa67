/*
 * Before each test, Main starts on a daemon thread with new TCP and UDP ports, and the test then
 * talks to it through a socket client. Requests and answers are text lines that end in CRLF. A
 * binary A-scan follows its text header as little-endian floats, which readFloats reads and peak
 * locates. Each test gets its own Main and device instance. Within a test the requests run in
 * order, and later assertions rely on earlier sets. A few tests build extra ProtocolServer
 * instances, with a failing system or a refusing callback, each on its own port.
 */
package fr.m2m.bart.protocol.server;

import fr.m2m.bart.actions.EnumActionErrCode;
import fr.m2m.bart.device.DeviceStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the server as Main starts it, on free ports, through a real TCP client.
 */
class ProtocolServerTest {

    private int tcpPort;
    private Socket socket;
    private DataInputStream in;

    @BeforeEach
    void startMain() throws Exception {
        // The expected answers write decimals with a dot, as in 150.000, and the root locale holds
        // any default-locale number formatting in this JVM to that form.
        Locale.setDefault(Locale.ROOT);
        this.tcpPort = freePort();
        int udpPort = freeUdpPort();
        // Main blocks in its loop of waiting for and serving clients, so it runs on its own
        // thread. Daemon status lets the JVM exit while such threads still wait.
        Thread main = new Thread(() -> {
            try {
                Main.main(new String[] {String.valueOf(this.tcpPort), String.valueOf(udpPort)});
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        main.setDaemon(true);
        main.start();
        // The server may not be listening yet when this runs, so the connection goes through the
        // retries in open.
        this.connect(this.tcpPort);
    }

    @AfterEach
    void close() throws IOException {
        // Closing the client is the only teardown. As sessionServesOneClientAfterAnother shows,
        // the server sees the client leave and waits again on this test's port.
        this.socket.close();
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free port. The socket closes on return so that the
        // server can bind that port.
        try (ServerSocket tcp = new ServerSocket(0)) {
            return tcp.getLocalPort();
        }
    }

    private static int freeUdpPort() throws IOException {
        // Same as freePort, for UDP, so the server's UdpServer can bind the port.
        try (DatagramSocket udp = new DatagramSocket(0)) {
            return udp.getLocalPort();
        }
    }

    /** Has the server wait for a client on a free port, and keep it when accept is true. */
    private static int connectOnFreePort(ProtocolServer server, boolean accept) throws IOException {
        int port = freePort();
        // connect blocks until a client arrives and then serves it, so it runs on a daemon thread.
        // The caller then opens the client with the retries in open.
        Thread connect = new Thread(() -> server.connect(port, () -> accept));
        connect.setDaemon(true);
        connect.start();
        return port;
    }

    private void connect(int port) throws Exception {
        this.socket = open(port);
        this.in = new DataInputStream(this.socket.getInputStream());
    }

    /** A client socket on the port, once the server listens there. */
    private static Socket open(int port) throws Exception {
        // Makes up to 101 attempts, 50 ms apart (about five seconds in all), then rethrows the
        // last ConnectException.
        for (int attempt = 0; ; attempt++) {
            try {
                Socket client = new Socket("localhost", port);
                // The 5 s read timeout turns a missing answer into a SocketTimeoutException, so
                // the test does not hang.
                client.setSoTimeout(5000);
                return client;
            } catch (ConnectException e) {
                if (attempt == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    private String ask(String request) throws IOException {
        // Every request line ends in CRLF.
        this.socket.getOutputStream().write((request + "\r\n").getBytes());
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads one byte at a time up to LF, so no byte of a binary block after the line is used
        // up. A read of -1 means the server closed the stream.
        for (int b = this.in.read(); b != '\n'; b = this.in.read()) {
            assertTrue(b >= 0, "connection closed");
            line.write(b);
        }
        String answer = line.toString();
        // Each answer ends in CR LF; the CR is checked here and then stripped, so
        // ANS_STOP_TEST[OK] plus CR gives ANS_STOP_TEST[OK].
        assertTrue(answer.endsWith("\r"), answer);
        return answer.substring(0, answer.length() - 1);
    }

    private float[] readFloats(int count) throws IOException {
        // Uses four bytes per float: 1024 floats take 4096 bytes, all read after the text header.
        byte[] bytes = new byte[count * Float.BYTES];
        this.in.readFully(bytes);
        float[] floats = new float[count];
        // The samples arrive little-endian; the buffer's default big-endian order would give wrong
        // values.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(floats);
        return floats;
    }

    /**
     * Returns the offset, counted from from, of the first largest sample in the window. Because
     * the comparison is strict, ties keep the earlier index. For a row at from 1024 whose maximum
     * sits at index 1524, the result is 500.
     */
    private static int peak(float[] samples, int from, int length) {
        int peak = from;
        for (int i = from; i < from + length; i++) {
            peak = samples[i] > samples[peak] ? i : peak;
        }
        return peak - from;
    }

    @Test
    void sessionServesOneClientAfterAnother() throws Exception {
        assertEquals("ANS_PROTOCOL[OK] : 0.7", this.ask("REQ_PROTOCOL()"));
        assertEquals("ANS_DISCONNECT[OK]", this.ask("REQ_DISCONNECT()"));
        // After DISCONNECT the server closes the connection, so the next read reaches the end of
        // the stream.
        assertEquals(-1, this.in.read());
        this.socket.close();
        // Once the last client has left, Main's loop waits for a new client on the same port.
        this.connect(this.tcpPort);
        assertEquals("ANS_PROTOCOL[OK] : 0.7", this.ask("REQ_PROTOCOL()"));
        // A client that leaves without DISCONNECT frees the server too.
        this.socket.close();
        this.connect(this.tcpPort);
        assertEquals("ANS_PROTOCOL[OK] : 0.7", this.ask("REQ_PROTOCOL()"));
    }

    @Test
    void testModeAndTestControl() throws Exception {
        assertEquals("ANS_SET_TEST_MODE[OK] : PA_TX_ALL_RX_NO", this.ask("REQ_SET_TEST_MODE(PA_TX_ALL_RX_NO)"));
        // A test mode name must match an EnumTestMode value exactly. The lower-case form fails
        // with code 2 and is echoed back.
        assertEquals("ANS_SET_TEST_MODE[KO 2 Bad data format] : pa_tx_all_rx_no", this.ask("REQ_SET_TEST_MODE(pa_tx_all_rx_no)"));
        assertEquals("ANS_START_TEST[OK]", this.ask("REQ_START_TEST()"));
        assertEquals("ANS_STOP_TEST[OK]", this.ask("REQ_STOP_TEST()"));
    }

    @Test
    void acquisitionSettingsRoundTrip() throws Exception {
        String[] names = {"VOLTAGE", "SAMPLING_FREQUENCY", "PULSE_WIDTH", "PULSE_REPETITION_FREQUENCY",
            "DIGITALIZING_DELAY", "DIGITALIZING_LENGTH"};
        String[] values = {"150.000", "50.000", "0.200", "2000.000", "1.500", "20.480"};
        for (int i = 0; i < names.length; i++) {
            // Each set answer echoes its value with three decimals, and the get right after it
            // returns the same text.
            assertEquals("ANS_SET_" + names[i] + "[OK] : " + values[i], this.ask("REQ_SET_" + names[i] + "(" + values[i] + ")"));
            assertEquals("ANS_GET_" + names[i] + "[OK] : " + values[i], this.ask("REQ_GET_" + names[i] + "()"));
        }
    }

    @Test
    void gainsAndFir() throws Exception {
        for (String name : new String[] {"GAIN_GENERAL", "ANALOGIC_GAIN", "NUMERIC_GAIN"}) {
            // An integer input of 12 comes back as 12.000 for both the set and the get.
            assertEquals("ANS_SET_" + name + "[OK] : 12.000", this.ask("REQ_SET_" + name + "(12)"));
            assertEquals("ANS_GET_" + name + "[OK] : 12.000", this.ask("REQ_GET_" + name + "()"));
        }
        // YES is accepted and echoed in lower case, while maybe fails with code 2 and is echoed.
        assertEquals("ANS_SET_FIR_ENABLE[OK] : yes", this.ask("REQ_SET_FIR_ENABLE(YES)"));
        assertEquals("ANS_SET_FIR_ENABLE[KO 2 Bad data format] : maybe", this.ask("REQ_SET_FIR_ENABLE(maybe)"));
        // On the wire this command is named SET_FIR_FREQUENCY.
        assertEquals("ANS_SET_FIR_FREQUENCY[OK] : 7.500", this.ask("REQ_SET_FIR_FREQUENCY(7.5)"));
    }

    @Test
    void channelDelays() throws Exception {
        // A semicolon separates the channel from the value, and the echo uses a space: 3;1.5 gives
        // 3 1.500.
        assertEquals("ANS_SET_TRANSMISSION_DELAY[OK] : 3 1.500", this.ask("REQ_SET_TRANSMISSION_DELAY(3;1.5)"));
        assertEquals("ANS_GET_TRANSMISSION_DELAY[OK] : 3 1.500", this.ask("REQ_GET_TRANSMISSION_DELAY(3)"));
        // A channel that was not set reads 0.000.
        assertEquals("ANS_GET_TRANSMISSION_DELAY[OK] : 4 0.000", this.ask("REQ_GET_TRANSMISSION_DELAY(4)"));
        // Channel -1 sets every channel, so channels 1 and 8 both read 0.500 afterwards.
        assertTrue(this.ask("REQ_SET_RECEPTION_DELAY(-1;0.5)").startsWith("ANS_SET_RECEPTION_DELAY[OK] : "));
        assertEquals("ANS_GET_RECEPTION_DELAY[OK] : 1 0.500", this.ask("REQ_GET_RECEPTION_DELAY(1)"));
        assertEquals("ANS_GET_RECEPTION_DELAY[OK] : 8 0.500", this.ask("REQ_GET_RECEPTION_DELAY(8)"));
        // Channels above 8 fail with code 2 for gets and sets alike, and the arguments are echoed.
        assertEquals("ANS_GET_RECEPTION_DELAY[KO 2 Bad data format] : 9", this.ask("REQ_GET_RECEPTION_DELAY(9)"));
        assertEquals("ANS_SET_TRANSMISSION_DELAY[KO 2 Bad data format] : 9 1.000", this.ask("REQ_SET_TRANSMISSION_DELAY(9;1)"));
    }

    @Test
    void activeChannels() throws Exception {
        assertEquals("ANS_SET_RECEPTION_CHANNEL_ACTIVE[OK] : 4", this.ask("REQ_SET_RECEPTION_CHANNEL_ACTIVE(4)"));
        assertEquals("ANS_GET_RECEPTION_CHANNEL_ACTIVE[OK] : 4", this.ask("REQ_GET_RECEPTION_CHANNEL_ACTIVE()"));
        assertEquals("ANS_SET_TRANSMISSION_CHANNEL_ACTIVE[OK] : 2", this.ask("REQ_SET_TRANSMISSION_CHANNEL_ACTIVE(2)"));
        // Channel 0 is rejected, and the get after it still returns 2, so a rejected set keeps the
        // previous value.
        assertEquals("ANS_SET_TRANSMISSION_CHANNEL_ACTIVE[KO 2 Bad data format] : 0", this.ask("REQ_SET_TRANSMISSION_CHANNEL_ACTIVE(0)"));
        assertEquals("ANS_GET_TRANSMISSION_CHANNEL_ACTIVE[OK] : 2", this.ask("REQ_GET_TRANSMISSION_CHANNEL_ACTIVE()"));
    }

    @Test
    void customScan() throws Exception {
        // Semicolons separate the shots, and each shot's channel sets are brace groups, so this
        // scan has two shots.
        assertEquals("ANS_SET_CUSTOM_SCAN[OK]", this.ask("REQ_SET_CUSTOM_SCAN({1,2}{3};{4})"));
        // A shot with three groups is refused with code 1.
        assertEquals("ANS_SET_CUSTOM_SCAN[KO 1 Bad request] : Bad description of T/R channel", this.ask("REQ_SET_CUSTOM_SCAN({1}{2}{3})"));
        assertEquals("ANS_SET_CUSTOM_SCAN[KO 2 Bad data format] : channel index list is empty", this.ask("REQ_SET_CUSTOM_SCAN()"));
        // Channel 9 is out of range, so this scan fails with code 2 and no message, and the
        // two-shot scan stays in force.
        assertEquals("ANS_SET_CUSTOM_SCAN[KO 2 Bad data format]", this.ask("REQ_SET_CUSTOM_SCAN({1}{9})"));
        // The first scan stays: one row per shot, each the A-scan of its lowest receive channel.
        assertEquals("ANS_SET_TRANSMISSION_DELAY[OK] : 3 1.000", this.ask("REQ_SET_TRANSMISSION_DELAY(3;1)"));
        // Gives two rows, one for each shot of the first scan, with 1024 samples each.
        assertEquals("ANS_GET_ALL_ASCAN_F[OK] : 2 1024", this.ask("REQ_GET_ALL_ASCAN_F()"));
        float[] rows = this.readFloats(2 * 1024);
        // The first row peaks at 600 after channel 3 was given a transmission delay of 1, while
        // the second row keeps the peak at 500.
        assertEquals(600, peak(rows, 0, 1024));
        assertEquals(500, peak(rows, 1024, 1024));
    }

    @Test
    void gainTablesResetsAndCalibrationStatuses() throws Exception {
        // The Pa status reads KO until a table is set, and again after a reset.
        assertEquals("ANS_GET_PA_CALIBRATION_STATUS[OK] : KO", this.ask("REQ_GET_PA_CALIBRATION_STATUS()"));
        // Values separated by semicolons come back as a count and a braced list with one decimal
        // each: 1;2.5 gives 2 {1.0;2.5}.
        assertEquals("ANS_SET_PA_GAIN_TABLE[OK] : 2 {1.0;2.5}", this.ask("REQ_SET_PA_GAIN_TABLE(1;2.5)"));
        assertEquals("ANS_GET_PA_GAIN_TABLE[OK] : 2 {1.0;2.5}", this.ask("REQ_GET_PA_GAIN_TABLE()"));
        assertEquals("ANS_GET_PA_CALIBRATION_STATUS[OK] : OK", this.ask("REQ_GET_PA_CALIBRATION_STATUS()"));
        assertEquals("ANS_PA_GAIN_RESET[OK]", this.ask("REQ_PA_GAIN_RESET()"));
        // After the reset the table holds eight zeros.
        assertEquals("ANS_GET_PA_GAIN_TABLE[OK] : 8 {0.0;0.0;0.0;0.0;0.0;0.0;0.0;0.0}", this.ask("REQ_GET_PA_GAIN_TABLE()"));
        assertEquals("ANS_GET_PA_CALIBRATION_STATUS[OK] : KO", this.ask("REQ_GET_PA_CALIBRATION_STATUS()"));

        // For the Ut table the first argument is the channel and the rest are gains. Only the
        // count and the values are checked exactly here.
        String ut = this.ask("REQ_SET_UT_GAIN_TABLE(3;4;5)");
        assertTrue(ut.matches("ANS_SET_UT_GAIN_TABLE\\[OK\\] : \\d 2 \\{4\\.0;5\\.0\\}"), ut);
        assertTrue(this.ask("REQ_GET_UT_GAIN_TABLE(3)").endsWith(" 2 {4.0;5.0}"));
        assertTrue(this.ask("REQ_GET_UT_CALIBRATION_STATUS(3)").endsWith(" OK"));
        assertEquals("ANS_UT_GAIN_RESET[OK]", this.ask("REQ_UT_GAIN_RESET()"));
        // The Ut reset also returns channel 3 to eight zeros and to KO.
        assertTrue(this.ask("REQ_GET_UT_GAIN_TABLE(3)").endsWith(" 8 {0.0;0.0;0.0;0.0;0.0;0.0;0.0;0.0}"));
        assertTrue(this.ask("REQ_GET_UT_CALIBRATION_STATUS(3)").endsWith(" KO"));
    }

    @Test
    void aScansInTextAndBinary() throws Exception {
        String text = this.ask("REQ_GET_ASCAN(1)");
        // The text A-scan of channel 1 lists 1024 samples in braces after the channel and the
        // count.
        assertTrue(text.startsWith("ANS_GET_ASCAN[OK] : 1 1024 {0.0;"), text);
        String[] samples = text.substring(text.indexOf('{') + 1, text.length() - 1).split(";");
        assertEquals(1024, samples.length);
        // Sample 500 holds 50.0, the same peak that the binary form shows.
        assertEquals("50.0", samples[500]);

        // In the binary form the text gives only the channel and the count, and exactly 1024
        // floats follow on the stream.
        assertEquals("ANS_GET_ASCAN_F[OK] : 2 1024", this.ask("REQ_GET_ASCAN_F(2)"));
        float[] floats = this.readFloats(1024);
        assertEquals(500, peak(floats, 0, 1024));
        assertEquals(50f, floats[500]);

        // An out-of-range channel answers with count 0 and sends no floats. If any were sent, the
        // next ask would read them as text.
        assertEquals("ANS_GET_ASCAN_F[KO 2 Bad data format] : 9 0", this.ask("REQ_GET_ASCAN_F(9)"));
        assertEquals("ANS_SET_DIGITALIZING_LENGTH[OK] : 5.120", this.ask("REQ_SET_DIGITALIZING_LENGTH(5.12)"));
        // With the digitalizing length cut to 5.12, each of the 8 channel rows holds 512 samples.
        assertEquals("ANS_GET_ALL_ASCAN_F[OK] : 8 512", this.ask("REQ_GET_ALL_ASCAN_F()"));
        floats = this.readFloats(8 * 512);
        // Channel 8's row is the eighth one and starts at 7 × 512 = 3584.
        assertEquals(500, peak(floats, 7 * 512, 512));
        // A clean answer right after the block shows that exactly 8 × 512 floats were sent.
        assertEquals("ANS_PROTOCOL[OK] : 0.7", this.ask("REQ_PROTOCOL()"));

        // A system that fails every request leaves no result: the answers say so and serving goes on.
        ProtocolServer failing = new ProtocolServer(action -> EnumActionErrCode.BAD_REQUEST, freeUdpPort());
        // The current client leaves, and the test talks to a second server whose system answers
        // every action with BAD_REQUEST.
        this.socket.close();
        this.connect(connectOnFreePort(failing, true));
        // A failed array read still answers 0 0 and sends no floats, while a failed scalar read
        // carries no value at all.
        assertEquals("ANS_GET_ALL_ASCAN_F[KO 1 Bad request] : 0 0", this.ask("REQ_GET_ALL_ASCAN_F()"));
        assertEquals("ANS_GET_VOLTAGE[KO 1 Bad request]", this.ask("REQ_GET_VOLTAGE()"));
        // PROTOCOL still answers OK on this server, so serving goes on after failures.
        assertEquals("ANS_PROTOCOL[OK] : 0.7", this.ask("REQ_PROTOCOL()"));
    }

    @Test
    void gateAndMaxPeakFollowGainAndDelays() throws Exception {
        // Channel 2 starts with amplitude 50.000 and time of flight 5.000.
        assertEquals("ANS_GET_CURRENT_GATE_AMPLITUDE[OK] : 2 50.000", this.ask("REQ_GET_CURRENT_GATE_AMPLITUDE(2)"));
        assertEquals("ANS_GET_CURRENT_GATE_TOF[OK] : 2 5.000", this.ask("REQ_GET_CURRENT_GATE_TOF(2)"));
        this.ask("REQ_SET_GAIN_GENERAL(6)");
        this.ask("REQ_SET_TRANSMISSION_DELAY(2;1)");
        // After a general gain of 6, 99.763 is 50 × 10^(6/20) rounded to three decimals, and the
        // time of flight rises by exactly the transmission delay of 1.
        assertEquals("ANS_GET_CURRENT_GATE_AMPLITUDE[OK] : 2 99.763", this.ask("REQ_GET_CURRENT_GATE_AMPLITUDE(2)"));
        assertEquals("ANS_GET_CURRENT_GATE_TOF[OK] : 2 6.000", this.ask("REQ_GET_CURRENT_GATE_TOF(2)"));

        // Max peak reads 0.000 before any acquisition in a test.
        assertEquals("ANS_GET_MAX_PEAK[OK] : 2 0.000", this.ask("REQ_GET_MAX_PEAK(2)"));
        this.ask("REQ_START_TEST()");
        this.ask("REQ_GET_ASCAN_F(2)");
        this.readFloats(1024);
        this.ask("REQ_SET_GAIN_GENERAL(0)");
        this.ask("REQ_GET_ASCAN(2)");
        // The 99.763 from the acquisition at gain 6 stays after a later acquisition at gain 0, so
        // a lower acquisition does not lower it. Channel 3, which was not acquired, stays at
        // 0.000.
        assertEquals("ANS_GET_MAX_PEAK[OK] : 2 99.763", this.ask("REQ_GET_MAX_PEAK(2)"));
        assertEquals("ANS_GET_MAX_PEAK[OK] : 3 0.000", this.ask("REQ_GET_MAX_PEAK(3)"));
        this.ask("REQ_START_TEST()");
        // Starting the test again clears the max peak.
        assertEquals("ANS_GET_MAX_PEAK[OK] : 2 0.000", this.ask("REQ_GET_MAX_PEAK(2)"));
    }

    @Test
    void codersCountAcquisitionsAndTests() throws Exception {
        // Both counters start at zero.
        assertEquals("ANS_GET_CODERS_VALUES[OK] : 2 {0;0}", this.ask("REQ_GET_CODERS_VALUES()"));
        this.ask("REQ_START_TEST()");
        this.ask("REQ_GET_ASCAN(1)");
        this.ask("REQ_GET_ALL_ASCAN_F()");
        this.readFloats(8 * 1024);
        this.ask("REQ_STOP_TEST()");
        this.ask("REQ_GET_ASCAN(1)");
        // The first counter reads 2 for the two acquisitions made while the test ran and ignores
        // the one after STOP_TEST. The second counts the one START_TEST.
        assertEquals("ANS_GET_CODERS_VALUES[OK] : 2 {2;1}", this.ask("REQ_GET_CODERS_VALUES()"));
        this.ask("REQ_START_TEST()");
        // A new START_TEST resets the first counter to 0 and raises the second to 2.
        assertEquals("ANS_GET_CODERS_VALUES[OK] : 2 {0;2}", this.ask("REQ_GET_CODERS_VALUES()"));
    }

    @Test
    void systemStatusConnectionAndCalibrationDate() throws Exception {
        assertEquals("ANS_GET_SYSTEM_STATUS[OK] : OK", this.ask("REQ_GET_SYSTEM_STATUS()"));
        assertEquals("ANS_GET_SYSTEM_CONNECTION[OK] : OK", this.ask("REQ_GET_SYSTEM_CONNECTION()"));
        // The date is today's, in ISO form as LocalDate.toString writes it.
        assertEquals("ANS_GET_CALIBRATION_DATE[OK] : " + LocalDate.now(), this.ask("REQ_GET_CALIBRATION_DATE()"));
    }

    @Test
    void errorAnswers() throws Exception {
        // A line without the REQ_ prefix is answered as REQ_??? with code 1, and the whole line is
        // echoed.
        assertEquals("ANS_REQ_???[KO 1 Bad request] : HELLO", this.ask("HELLO"));
        // An unknown command name gets code 3 and no echo.
        assertEquals("ANS_FOO[KO 3 Unsupported command]", this.ask("REQ_FOO()"));
        assertEquals("ANS_SET_VOLTAGE[KO 2 Bad data format] : abc", this.ask("REQ_SET_VOLTAGE(abc)"));
        // A missing channel argument gives code 2 and echoes the whole request line.
        assertEquals("ANS_GET_ASCAN[KO 2 Bad data format] : REQ_GET_ASCAN()", this.ask("REQ_GET_ASCAN()"));
    }

    @Test
    void mendedSlips() throws Exception {
        // A channel of -1 (every channel) is echoed as -1.
        assertEquals("ANS_SET_TRANSMISSION_DELAY[OK] : -1 2.000", this.ask("REQ_SET_TRANSMISSION_DELAY(-1;2)"));
        // An empty array keeps its braces.
        assertEquals("ANS_SET_PA_GAIN_TABLE[OK] : 0 {}", this.ask("REQ_SET_PA_GAIN_TABLE()"));
        // The UT commands take the wire's 1-based channel, up to 8.
        assertEquals("ANS_SET_UT_GAIN_TABLE[OK] : 8 1 {1.0}", this.ask("REQ_SET_UT_GAIN_TABLE(8;1)"));
        // Channel 8, the last one, works for both the table and the status under the 1-based
        // numbering.
        assertEquals("ANS_GET_UT_GAIN_TABLE[OK] : 8 1 {1.0}", this.ask("REQ_GET_UT_GAIN_TABLE(8)"));
        assertEquals("ANS_GET_UT_CALIBRATION_STATUS[OK] : 8 OK", this.ask("REQ_GET_UT_CALIBRATION_STATUS(8)"));
        // Setting channel 8 leaves channel 1 uncalibrated.
        assertEquals("ANS_GET_UT_CALIBRATION_STATUS[OK] : 1 KO", this.ask("REQ_GET_UT_CALIBRATION_STATUS(1)"));
        // A bad channel is answered by GET_UT_GAIN_TABLE's own handler.
        assertEquals("ANS_GET_UT_GAIN_TABLE[KO 2 Bad data format] : x", this.ask("REQ_GET_UT_GAIN_TABLE(x)"));

        // A client that the callback refuses is closed.
        ProtocolServer refusing = new ProtocolServer(new DeviceStandIn(), freeUdpPort());
        // The refusing callback makes the server close the client at once, so the first read
        // returns -1. The try-with-resources block closes the client side.
        try (Socket refused = open(connectOnFreePort(refusing, false))) {
            assertEquals(-1, refused.getInputStream().read());
        }
    }
}
