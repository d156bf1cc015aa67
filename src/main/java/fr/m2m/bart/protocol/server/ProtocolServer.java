/*
 * Runs a line-based TCP command server for one client at a time. connect accepts the client on a
 * ServerSocket that is kept between calls, opens the UDP companion and starts a receive thread.
 * That thread reads lines of the form REQ_NAME(arg;arg). It maps the name to an action type and
 * turns the arguments into an action object: numbers, 1-based channel indices shifted to 0-based,
 * or braced channel groups. The action goes to the events object, and the error code it returns
 * becomes the reply. Each reply is one line, ANS_NAME[OK] or ANS_NAME[KO code description],
 * followed by content, and the two A-scan float requests add little-endian float bytes after that
 * line. The volatile stop flag is shared by connect, disconnect and the receive thread, and
 * connect waits for a stopped thread before starting a new one.
 */
package fr.m2m.bart.protocol.server;

import fr.cea.impact.core.LogSettings;
import fr.m2m.bart.actions.ActionBaseChannelGet;
import fr.m2m.bart.actions.ActionBaseChannelSet;
import fr.m2m.bart.actions.ActionBaseGet;
import fr.m2m.bart.actions.ActionBaseSet;
import fr.m2m.bart.actions.ActionBaseVoid;
import fr.m2m.bart.actions.ActionDisconnect;
import fr.m2m.bart.actions.ActionGainPaReset;
import fr.m2m.bart.actions.ActionGainUtReset;
import fr.m2m.bart.actions.ActionGetAScan;
import fr.m2m.bart.actions.ActionGetAScanF;
import fr.m2m.bart.actions.ActionGetAllAScanF;
import fr.m2m.bart.actions.ActionGetAnalogicGain;
import fr.m2m.bart.actions.ActionGetCalibrationDate;
import fr.m2m.bart.actions.ActionGetCodersValues;
import fr.m2m.bart.actions.ActionGetCurrentGateAmplitude;
import fr.m2m.bart.actions.ActionGetCurrentGateTOF;
import fr.m2m.bart.actions.ActionGetDigitalizingDelay;
import fr.m2m.bart.actions.ActionGetDigitalizingLength;
import fr.m2m.bart.actions.ActionGetGainGeneral;
import fr.m2m.bart.actions.ActionGetGainPaTable;
import fr.m2m.bart.actions.ActionGetGainUtTable;
import fr.m2m.bart.actions.ActionGetMaxPeak;
import fr.m2m.bart.actions.ActionGetNumericGain;
import fr.m2m.bart.actions.ActionGetPaCalibrationStatus;
import fr.m2m.bart.actions.ActionGetPulseRepetitionFrequency;
import fr.m2m.bart.actions.ActionGetPulseWidth;
import fr.m2m.bart.actions.ActionGetReceptionChannelActive;
import fr.m2m.bart.actions.ActionGetReceptionDelay;
import fr.m2m.bart.actions.ActionGetSamplingFrequency;
import fr.m2m.bart.actions.ActionGetSystemConnection;
import fr.m2m.bart.actions.ActionGetSystemStatus;
import fr.m2m.bart.actions.ActionGetTransmissionChannelActive;
import fr.m2m.bart.actions.ActionGetTransmissionDelay;
import fr.m2m.bart.actions.ActionGetUtCalibrationStatus;
import fr.m2m.bart.actions.ActionGetVoltage;
import fr.m2m.bart.actions.ActionSetAnalogicGain;
import fr.m2m.bart.actions.ActionSetCustomScan;
import fr.m2m.bart.actions.ActionSetDigitalizingDelay;
import fr.m2m.bart.actions.ActionSetDigitalizingLength;
import fr.m2m.bart.actions.ActionSetFIRCenterFrequency;
import fr.m2m.bart.actions.ActionSetFIREnable;
import fr.m2m.bart.actions.ActionSetGainGeneral;
import fr.m2m.bart.actions.ActionSetGainPaTable;
import fr.m2m.bart.actions.ActionSetGainUtTable;
import fr.m2m.bart.actions.ActionSetNumericGain;
import fr.m2m.bart.actions.ActionSetPulseRepetitionFrequency;
import fr.m2m.bart.actions.ActionSetPulseWidth;
import fr.m2m.bart.actions.ActionSetReceptionChannelActive;
import fr.m2m.bart.actions.ActionSetReceptionDelay;
import fr.m2m.bart.actions.ActionSetSamplingFrequency;
import fr.m2m.bart.actions.ActionSetTestMode;
import fr.m2m.bart.actions.ActionSetTransmissionChannelActive;
import fr.m2m.bart.actions.ActionSetTransmissionDelay;
import fr.m2m.bart.actions.ActionSetVoltage;
import fr.m2m.bart.actions.ActionStartTest;
import fr.m2m.bart.actions.ActionStopTest;
import fr.m2m.bart.actions.EnumActionErrCode;
import fr.m2m.bart.actions.EnumTestMode;
import fr.m2m.bart.interfaces.IAction;
import fr.m2m.bart.interfaces.IBartProtocolServer;
import fr.m2m.bart.interfaces.IProtocolServerEvents;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProtocolServer implements IBartProtocolServer {

    /**
     * Created on the first connect and kept for later ones, so on later calls the port argument is
     * not used and the same port keeps accepting.
     */
    private ServerSocket serverSocket;
    /**
     * The accepted client. A refused one is closed in connect. An accepted one is closed through
     * its streams in disconnect, since closing a socket's stream closes the socket.
     */
    private Socket socket;
    /**
     * in, out and os all belong to the current socket and are replaced on each accepted
     * connection. out wraps os, so text replies and raw A-scan bytes reach the client on the same
     * stream.
     */
    private BufferedReader in;
    private PrintWriter out;
    /**
     * Byte path used by the two-argument writeAnswer. Text written through out is flushed at once,
     * so it never sits buffered behind bytes written here.
     */
    private OutputStream os;
    /**
     * Built once in the constructor with this server as its second argument. It is null when that
     * fails, and connect turns this into a BindException.
     */
    private UdpServer udpServer;

    /**
     * Receives every parsed action through processAction and returns the error code that becomes
     * the reply header.
     */
    private final IProtocolServerEvents pse;
    private final int udpPort;
    /**
     * Kept after the thread ends so that connect can join it before replacing the streams.
     */
    private Thread thRx;
    /**
     * Written by connect, disconnect and the receive thread's error paths, and read at the top of
     * each receive loop. It is volatile so that a stop set on one thread is seen by the others,
     * and true ends the loop after the current request.
     */
    private volatile boolean bStop = false;
    /**
     * Maps wire command names, the text between REQ_ and the first parenthesis, to action types.
     * Lookups are exact and case-sensitive.
     */
    private final Map<String, IAction.EActionType> stringToActionTypeMap = new HashMap<>();
    /**
     * Keys are the exact test mode spellings a client must send in SET_TEST_MODE, as produced by
     * enumToString.
     */
    private final Map<String, EnumTestMode> mapTestMode = new HashMap<>();
    private final Logger logger;

    /**
     * Fills both lookup maps before anything can use them, then opens the UDP side. The TCP side
     * opens only in connect.
     */
    public ProtocolServer(IProtocolServerEvents pse, int udpPort) {
        this.pse = pse;
        // Every message from this class goes through log to the logger named BART at INFO level.
        this.logger = Logger.getLogger("BART");
        this.udpPort = udpPort;

        this.initializeMapActionType();
        this.initializeMapTestMode();

        try {
            // On failure the error is printed and udpServer stays null, so connect reports failure.
            this.udpServer = new UdpServer(udpPort, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void log(String message) {
        logger.log(Level.INFO, message);
    }

    /**
     * Keys come from enumToString, so a constant missing from that switch makes this throw while
     * the server is being constructed.
     */
    private void initializeMapTestMode() {
        for (EnumTestMode e : EnumTestMode.values()) {
            mapTestMode.put(enumToString(e), e);
        }
    }

    /**
     * The map is keyed by the wire name, so registering the same name twice keeps only the later
     * type.
     */
    private void addActionType(IAction.EActionType type, String value) {
        this.stringToActionTypeMap.put(value, type);
    }

    /**
     * Returns null for a name that was never registered, and the receive thread answers that with
     * UNSUPPORTED.
     */
    public IAction.EActionType getActionType(String name) {
        return this.stringToActionTypeMap.get(name);
    }

    /**
     * A name not registered here is answered UNSUPPORTED even if its action type exists. A
     * registered type also needs a branch in the receive thread's switch, otherwise it falls to
     * the default UNSUPPORTED branch.
     */
    private void initializeMapActionType() {
        this.addActionType(IAction.EActionType.DISCONNECT, "DISCONNECT"); //void
        this.addActionType(IAction.EActionType.PROTOCOL, "PROTOCOL"); //void
        this.addActionType(IAction.EActionType.SET_TEST_MODE, "SET_TEST_MODE"); //set
        this.addActionType(IAction.EActionType.START_TEST, "START_TEST");  //void
        this.addActionType(IAction.EActionType.STOP_TEST, "STOP_TEST");  //void
        this.addActionType(IAction.EActionType.PA_GAIN_RESET, "PA_GAIN_RESET");
        this.addActionType(IAction.EActionType.UT_GAIN_RESET, "UT_GAIN_RESET");
        this.addActionType(IAction.EActionType.SET_VOLTAGE, "SET_VOLTAGE"); //set
        this.addActionType(IAction.EActionType.SET_SAMPLING_FREQUENCY, "SET_SAMPLING_FREQUENCY"); //set
        this.addActionType(IAction.EActionType.SET_PULSE_WIDTH, "SET_PULSE_WIDTH"); //set
        this.addActionType(IAction.EActionType.SET_TRANSMISSION_DELAY, "SET_TRANSMISSION_DELAY"); //channelSet
        this.addActionType(IAction.EActionType.SET_RECEPTION_DELAY, "SET_RECEPTION_DELAY");//channelSet
        this.addActionType(IAction.EActionType.SET_PULSE_REPETITION_FREQUENCY, "SET_PULSE_REPETITION_FREQUENCY"); //set
        this.addActionType(IAction.EActionType.SET_DIGITALIZING_DELAY, "SET_DIGITALIZING_DELAY"); //set
        this.addActionType(IAction.EActionType.SET_DIGITALIZING_LENGTH, "SET_DIGITALIZING_LENGTH"); //set
        this.addActionType(IAction.EActionType.SET_GAIN_GENERAL, "SET_GAIN_GENERAL"); //set
        this.addActionType(IAction.EActionType.SET_ANALOGIC_GAIN, "SET_ANALOGIC_GAIN"); //set
        this.addActionType(IAction.EActionType.SET_NUMERIC_GAIN, "SET_NUMERIC_GAIN"); //set
        this.addActionType(IAction.EActionType.SET_RECEPTION_CHANNEL_ACTIVE, "SET_RECEPTION_CHANNEL_ACTIVE"); //set
        this.addActionType(IAction.EActionType.SET_TRANSMISSION_CHANNEL_ACTIVE, "SET_TRANSMISSION_CHANNEL_ACTIVE"); //set
        this.addActionType(IAction.EActionType.SET_FIR_ENABLE, "SET_FIR_ENABLE"); //set
        // The wire name is SET_FIR_FREQUENCY rather than the enum constant's name, so clients send
        // REQ_SET_FIR_FREQUENCY(...).
        this.addActionType(IAction.EActionType.SET_FIR_CENTER_FREQUENCY, "SET_FIR_FREQUENCY");  //set
        this.addActionType(IAction.EActionType.SET_CUSTOM_SCAN, "SET_CUSTOM_SCAN");
        this.addActionType(IAction.EActionType.SET_PA_GAIN_TABLE, "SET_PA_GAIN_TABLE");
        this.addActionType(IAction.EActionType.SET_UT_GAIN_TABLE, "SET_UT_GAIN_TABLE");
        this.addActionType(IAction.EActionType.GET_VOLTAGE, "GET_VOLTAGE");
        this.addActionType(IAction.EActionType.GET_SAMPLING_FREQUENCY, "GET_SAMPLING_FREQUENCY");
        this.addActionType(IAction.EActionType.GET_PULSE_WIDTH, "GET_PULSE_WIDTH");
        this.addActionType(IAction.EActionType.GET_TRANSMISSION_DELAY, "GET_TRANSMISSION_DELAY"); //channelGet
        this.addActionType(IAction.EActionType.GET_RECEPTION_DELAY, "GET_RECEPTION_DELAY"); //channelGet
        this.addActionType(IAction.EActionType.GET_PULSE_REPETITION_FREQUENCY, "GET_PULSE_REPETITION_FREQUENCY");
        this.addActionType(IAction.EActionType.GET_DIGITALIZING_DELAY, "GET_DIGITALIZING_DELAY");
        this.addActionType(IAction.EActionType.GET_DIGITALIZING_LENGTH, "GET_DIGITALIZING_LENGTH");
        this.addActionType(IAction.EActionType.GET_GAIN_GENERAL, "GET_GAIN_GENERAL");
        this.addActionType(IAction.EActionType.GET_ANALOGIC_GAIN, "GET_ANALOGIC_GAIN");
        this.addActionType(IAction.EActionType.GET_NUMERIC_GAIN, "GET_NUMERIC_GAIN");
        this.addActionType(IAction.EActionType.GET_RECEPTION_CHANNEL_ACTIVE, "GET_RECEPTION_CHANNEL_ACTIVE");
        this.addActionType(IAction.EActionType.GET_TRANSMISSION_CHANNEL_ACTIVE, "GET_TRANSMISSION_CHANNEL_ACTIVE");
        this.addActionType(IAction.EActionType.GET_ASCAN, "GET_ASCAN"); //channelGet
        this.addActionType(IAction.EActionType.GET_ASCAN_F, "GET_ASCAN_F");
        this.addActionType(IAction.EActionType.GET_ALL_ASCAN_F, "GET_ALL_ASCAN_F");
        this.addActionType(IAction.EActionType.GET_CURRENT_GATE_AMPLITUDE, "GET_CURRENT_GATE_AMPLITUDE");
        this.addActionType(IAction.EActionType.GET_CURRENT_GATE_TOF, "GET_CURRENT_GATE_TOF");
        this.addActionType(IAction.EActionType.GET_CODERS_VALUES, "GET_CODERS_VALUES");
        this.addActionType(IAction.EActionType.GET_MAX_PEAK, "GET_MAX_PEAK");
        this.addActionType(IAction.EActionType.GET_PA_GAIN_TABLE, "GET_PA_GAIN_TABLE");
        this.addActionType(IAction.EActionType.GET_UT_GAIN_TABLE, "GET_UT_GAIN_TABLE");
        this.addActionType(IAction.EActionType.GET_UT_CALIBRATION_STATUS, "GET_UT_CALIBRATION_STATUS"); //channelGet
        this.addActionType(IAction.EActionType.GET_PA_CALIBRATION_STATUS, "GET_PA_CALIBRATION_STATUS");
        this.addActionType(IAction.EActionType.GET_SYSTEM_STATUS, "GET_SYSTEM_STATUS");
        this.addActionType(IAction.EActionType.GET_SYSTEM_CONNECTION, "GET_SYSTEM_CONNECTION");
        this.addActionType(IAction.EActionType.GET_CALIBRATION_DATE, "GET_CALIBRATION_DATE");
    }

    @Override
    public boolean connect(int port, IConnectionFinalizer callback) {
        try {
            if (serverSocket == null) {  //once only a serversocket
                // new ServerSocket throws BindException when the port is taken, and the catch
                // below turns it into false.
                serverSocket = new ServerSocket(port);
            }

            if (udpServer == null) {  // the constructor could not open the UDP port
                throw new BindException("UDP port " + udpPort + " is not open");
            }
            udpServer.open();  //Can be called multiples times

            log("[INFO]: Waiting connection...");
            // Blocks the calling thread until a client connects, with no timeout set here.
            socket = serverSocket.accept();
            log("[INFO]: Client connected.");
            // The callback decides whether the connection is accepted; on refusal the socket
            // is closed and false is returned.
            if (callback.run() == true) {
                // The receive thread of a client that has left is waited for, so that it can
                // neither end after the thread check below nor close the new client's streams.
                if (bStop && thRx != null) {
                    thRx.join();
                }
                // Turns off Nagle's algorithm so each short reply line is sent at once instead of
                // being held back to merge with later writes.
                socket.setTcpNoDelay(true);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                os = socket.getOutputStream();
                out = new PrintWriter(os);
                // Cleared only after the new streams are in place and before any thread is
                // started, since the receive loop runs only while this is false.
                bStop = false;
                // Reached with a live thread only when the stop flag was already false, that is, a
                // thread is still serving. It is reused instead of starting a second reader on the
                // same fields.
                if (thRx != null && thRx.isAlive() == true) {
                    return true;
                }
                thRx = new Thread(new ThRxRunnable());
                thRx.setName("Bart protocol RX");
                thRx.start();
            } else {
                socket.close();
                socket = null;
                return false;
            }

        } catch (BindException e) {
            // BindException comes either from the TCP server socket or from the missing UDP
            // server, and the stop flag is left unchanged. This catch has to stay above the
            // IOException one, because BindException is itself an IOException.
            LogSettings.printLn("Fail to start Bart server: Another instance of Capture may be running! ");
            e.printStackTrace();
            return false;
        } catch (IOException | InterruptedException e) {
            // Marks the server stopped, so isConnected reports false before the failure reaches
            // the caller.
            bStop = true;
            throw new RuntimeException(e);
        }

        return true;
    }

    @Override
    public boolean isConnected(){
        return !this.bStop;
    }

    /**
     * Gives the exact wire spelling of each test mode. It is used both to build mapTestMode and to
     * echo the mode back in the SET_TEST_MODE reply. A constant without a case reaches the throw
     * after the switch.
     */
    private static String enumToString(EnumTestMode e) {
        switch (e) {
            case CONV_TX_ALL_RX_ALL -> {
                return "CONV_TX_ALL_RX_ALL";
            }
            case NO_DISPLAY_CONV_TX_ALL_RX_ALL -> {
                return "NO_DISPLAY_CONV_TX_ALL_RX_ALL";
            }
            case CONV_TX_ALL_RX_NO -> {
                return "CONV_TX_ALL_RX_NO";
            }
            case NO_DISPLAY_CONV_TX_ALL_RX_NO -> {
                return "NO_DISPLAY_CONV_TX_ALL_RX_NO";
            }
            case CONV_TX_NO_RX_ALL -> {
                return "CONV_TX_NO_RX_ALL";
            }
            case NO_DISPLAY_CONV_TX_NO_RX_ALL -> {
                return "NO_DISPLAY_CONV_TX_NO_RX_ALL";
            }

            case PA_TX_1_CH_RX_1_CH -> {
                return "PA_TX_1_CH_RX_1_CH";
            }
            case NO_DISPLAY_PA_TX_1_CH_RX_1_CH -> {
                return "NO_DISPLAY_PA_TX_1_CH_RX_1_CH";
            }
            case PA_TX_1_CH_RX_NO -> {
                return "PA_TX_1_CH_RX_NO";
            }
            case NO_DISPLAY_PA_TX_1_CH_RX_NO -> {
                return "NO_DISPLAY_PA_TX_1_CH_RX_NO";
            }
            case PA_TX_ALL_RX_NO -> {
                return "PA_TX_ALL_RX_NO";
            }
            case NO_DISPLAY_PA_TX_ALL_RX_NO -> {
                return "NO_DISPLAY_PA_TX_ALL_RX_NO";
            }

            case PA_TX_ALL_RX_SCAN_ELTS -> {
                return "PA_TX_ALL_RX_SCAN_ELTS";
            }
            case NO_DISPLAY_PA_TX_ALL_RX_SCAN_ELTS -> {
                return "NO_DISPLAY_PA_TX_ALL_RX_SCAN_ELTS";
            }
            case PA_TX_NO_RX_1_CH -> {
                return "PA_TX_NO_RX_1_CH";
            }
            case NO_DISPLAY_PA_TX_NO_RX_1_CH -> {
                return "NO_DISPLAY_PA_TX_NO_RX_1_CH";
            }
            case PA_TX_NO_RX_ALL -> {
                return "PA_TX_NO_RX_ALL";
            }
            case NO_DISPLAY_PA_TX_NO_RX_ALL -> {
                return "NO_DISPLAY_PA_TX_NO_RX_ALL";
            }
            case PA_TX_NO_RX_SCAN_ELTS -> {
                return "PA_TX_NO_RX_SCAN_ELTS";
            }
            case NO_DISPLAY_PA_TX_NO_RX_SCAN_ELTS -> {
                return "NO_DISPLAY_PA_TX_NO_RX_SCAN_ELTS";
            }
            case PA_TX_SCAN_ELTS_RX_NO -> {
                return "PA_TX_SCAN_ELTS_RX_NO";
            }
            case NO_DISPLAY_PA_TX_SCAN_ELTS_RX_NO -> {
                return "NO_DISPLAY_PA_TX_SCAN_ELTS_RX_NO";
            }
            case PA_TX_SCAN_ELTS_RX_SCAN_ELTS -> {
                return "PA_TX_SCAN_ELTS_RX_SCAN_ELTS";
            }
            case NO_DISPLAY_PA_TX_SCAN_ELTS_RX_SCAN_ELTS -> {
                return "NO_DISPLAY_PA_TX_SCAN_ELTS_RX_SCAN_ELTS";
            }
        }
        throw new RuntimeException();
    }

    /**
     * Serves one request per loop: read a line, parse it, build an action, pass it to the events
     * object and write one answer. It reads the enclosing server's fields at each step, so it uses
     * whatever streams connect set up most recently.
     */
    public class ThRxRunnable implements Runnable {

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            // Set only by a DISCONNECT request, so that the answer can be written before the
            // streams close.
            boolean bdisconnect = false;
            while (!bStop) {
                String answerStr = null;
                // Together with answerStr and dataToSend, this selects the binary answer path.
                // Only the two A-scan float requests set it, and only when their argument parses.
                boolean bAnswerRawDataToSend = false;
                ByteBuffer dataToSend = null; //if it's null then nothing to send
                String rx = "";
                try {
                    // readLine strips the line ending and returns null at end of stream, meaning
                    // the client closed its side.
                    rx = in.readLine();
                    if (rx == null) {
                        log("Tcp socket has been closed by client.");
                        // The ActionDisconnect goes to the events object so the application learns
                        // of the loss, and its reply text is dropped since no client is left to
                        // read it. disconnect sets the stop flag, so continue ends the loop.
                        processCommand(new ActionDisconnect());
                        disconnect();
                        continue;
                    }
                    log(rx);
                } catch (SocketException e) {

                    log("Tcp socket has been closed by client.");
                    processCommand(new ActionDisconnect());
                    disconnect();
                    continue;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                List<String> splitRx;
                StringBuilder message = new StringBuilder();
                
                // parseRequest returns null for a line that does not start with REQ_ or has no
                // '('. The list is empty when only separators follow REQ_, as in REQ_(. Both cases
                // take the malformed-request branch.
                if ((splitRx = parseRequest(rx)) != null && !splitRx.isEmpty()) {
                    String command = splitRx.get(0);
                    // The reply always starts with the command name as received, and the error
                    // handler below truncates back to exactly this prefix.
                    message.append(command);
                    IAction.EActionType cmdType = getActionType(command);
                    if (cmdType == null) {
                        message.append(buildMessageHeader(EnumActionErrCode.UNSUPPORTED));
                    } else try {
                        switch (cmdType) {
                            case DISCONNECT -> { //void
                                message.append(processCommand(new ActionDisconnect()));
                                // The answer is written before the end of the loop calls
                                // disconnect, so the client still receives it.
                                bdisconnect = true;
                            }
                            case PROTOCOL -> { //void
                                // Protocol version reported to the client, giving the reply
                                // ANS_PROTOCOL[OK] : 0.7.
                                String version = "0.7";
                                message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.SUCCESS), version));
                            }
                            case START_TEST -> //void
                                message.append(processCommand(new ActionStartTest()));
                            case STOP_TEST -> //void
                            {
                                message.append(processCommand(new ActionStopTest()));
                            }
                            case PA_GAIN_RESET -> //void
                                message.append(processCommand(new ActionGainPaReset()));
                            case UT_GAIN_RESET -> //void
                                message.append(processCommand(new ActionGainUtReset()));
                            case SET_TEST_MODE -> { //set
                                // A missing argument throws IndexOutOfBoundsException here, which
                                // the outer catch handles. The lookup is exact, so lower case or
                                // extra spaces give BAD_DATA_FORMAT echoing the value.
                                String s = splitRx.get(1);
                                EnumTestMode e = mapTestMode.get(s);
                                if (e == null) {
                                    //This is an error must return to the client an error

                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s));

                                } else {
                                    message.append(processCommand(new ActionSetTestMode(e)));
                                }
                            }
                            case SET_VOLTAGE -> { // set
                                String p = splitRx.get(1);
                                try {
                                    // Double.parseDouble always takes '.' as the decimal point and
                                    // trims surrounding spaces. Replies format numbers with the
                                    // default locale, so for a set action holding a Double, 100.5
                                    // comes back as : 100.500 with that locale's separator.
                                    double param = Double.parseDouble(p);
                                    message.append(processCommand(new ActionSetVoltage(param)));
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                }
                            }
                            case SET_SAMPLING_FREQUENCY -> { //set
                                String p = splitRx.get(1);
                                try {
                                    double param = Double.parseDouble(p);
                                    message.append(processCommand(new ActionSetSamplingFrequency(param)));
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                }
                            }
                            case SET_PULSE_WIDTH -> { //set
                                String p = splitRx.get(1);
                                try {
                                    double param = Double.parseDouble(p);
                                    message.append(processCommand(new ActionSetPulseWidth(param)));
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                }
                            }
                            case SET_TRANSMISSION_DELAY -> { //Channel set
                                String s1 = splitRx.get(1);
                                String s2 = splitRx.get(2);
                                try {
                                    // Channels arrive 1-based and are shifted to 0-based, except
                                    // -1, which passes through unchanged. For example, (3;12.5)
                                    // gives channel 2 with 12.5, and (-1;12.5) keeps -1. An input
                                    // of 0 also becomes -1 and is afterwards handled exactly like
                                    // it.
                                    int elt = Integer.parseInt(s1);
                                    if (elt != -1) {
                                        elt -= 1;
                                    }
                                    double param = Double.parseDouble(s2);
                                    message.append(processCommand(new ActionSetTransmissionDelay(elt, param)));
                                    
                                } catch (NumberFormatException e) {
                                    // The error echoes both raw arguments, so the client sees
                                    // which pair was refused.
                                    message.append(String.format("%s : %s %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s1, s2));
                                }
                            }
                            case SET_RECEPTION_DELAY -> { //Channel set
                                String s1 = splitRx.get(1);
                                String s2 = splitRx.get(2);
                                try {
                                    int elt = Integer.parseInt(s1);
                                    if (elt != -1) {
                                        elt -= 1;
                                    }
                                    double param = Double.parseDouble(s2);
                                    message.append(processCommand(new ActionSetReceptionDelay(elt, param)));
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), s1, s2));
                                }
                            }
                            case SET_PULSE_REPETITION_FREQUENCY -> { //set
                                String p = splitRx.get(1);
                                try {
                                    // The client's value is scaled by 0.001 before it reaches the
                                    // action, and replies multiply by 1000 again. For example,
                                    // 2000 is stored as 2.0 and reported as 2000.000.
                                    double param = Double.parseDouble(p) * 0.001;
                                    message.append(processCommand(new ActionSetPulseRepetitionFrequency(param)));
                                    
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                    
                                }
                            }
                            case SET_DIGITALIZING_DELAY -> { //set
                                String p = splitRx.get(1);
                                try {
                                    double param = Double.parseDouble(p);
                                    message.append(processCommand(new ActionSetDigitalizingDelay(param)));
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                    
                                }
                            }
                            case SET_DIGITALIZING_LENGTH -> { //set
                                String p = splitRx.get(1);
                                try {
                                    double param = Double.parseDouble(p);
                                    message.append(processCommand(new ActionSetDigitalizingLength(param)));
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                }
                            }
                            case SET_GAIN_GENERAL -> { //set
                                String p = splitRx.get(1);
                                try {
                                    double param = Double.parseDouble(p);
                                    message.append(processCommand(new ActionSetGainGeneral(param)));
                                    
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                    
                                }
                            }
                            case SET_ANALOGIC_GAIN -> { //set
                                String p = splitRx.get(1);
                                try {
                                    double param = Double.parseDouble(p);
                                    message.append(processCommand(new ActionSetAnalogicGain(param)));
                                    
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                    
                                }
                            }
                            case SET_NUMERIC_GAIN -> { //set
                                String p = splitRx.get(1);
                                try {
                                    double param = Double.parseDouble(p);
                                    message.append(processCommand(new ActionSetNumericGain(param)));
                                    
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                    
                                }
                            }
                            case SET_RECEPTION_CHANNEL_ACTIVE -> { //set
                                String p = splitRx.get(1);
                                try {
                                    // Shifted to 0-based with no exception for -1, so 0 becomes
                                    // -1. The set reply adds 1 unconditionally, so the client sees
                                    // its own number echoed.
                                    int param = Integer.parseInt(p);
                                    param--;
                                    message.append(processCommand(new ActionSetReceptionChannelActive(param)));
                                    
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                    
                                }
                            }
                            case SET_TRANSMISSION_CHANNEL_ACTIVE -> { //set
                                String p = splitRx.get(1);
                                try {
                                    int param = Integer.parseInt(p);
                                    param--;
                                    message.append(processCommand(new ActionSetTransmissionChannelActive(param)));
                                    
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                    
                                }
                            }
                            case SET_FIR_ENABLE -> { //set
                                String p = splitRx.get(1);
                                // Only yes or no, in any letter case, is accepted. Anything else,
                                // including 1 or true, gives BAD_DATA_FORMAT.
                                if (p.equalsIgnoreCase("yes") == true || p.equalsIgnoreCase("no") == true) {
                                    boolean param = p.equalsIgnoreCase("yes");
                                    message.append(processCommand(new ActionSetFIREnable(param)));
                                    
                                } else {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                    
                                }
                            }
                            case SET_FIR_CENTER_FREQUENCY -> { //Set
                                String p = splitRx.get(1);
                                try {
                                    double param = Double.parseDouble(p);
                                    message.append(processCommand(new ActionSetFIRCenterFrequency(param)));
                                    
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                    
                                }
                            }
                            case SET_CUSTOM_SCAN -> {
                                // Each argument after the command is one transmit/receive
                                // description, already split on ';' by parseRequest. For example,
                                // REQ_SET_CUSTOM_SCAN({1,2}{3};{4}) yields the two descriptions
                                // {1,2}{3} and {4}.
                                List<String> parameters = new ArrayList<>(splitRx); //On creer une nouvelle liste
                                parameters.remove(0); //On enleve lélément 0 de la liste (ie SET_CUSTOM_SCAN)
                                if (parameters.isEmpty() == true) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), "channel index list is empty"));
                                    
                                } else {
                                    boolean error = false;
                                    List<List<Set<Integer>>> listeGrp1Grp2 = new ArrayList<>();
                                    for (String p : parameters) { //Forme de la chaine: {g1_1...g1_nb1}{g2_2...g2_nb2}
                                        List<Set<Integer>> grp1Grp2 = new ArrayList<>();
                                        // Splitting on braces leaves empty pieces before and
                                        // between groups: {1,2}{3} splits to '', '1,2', '', '3',
                                        // and removeEmpty keeps '1,2' and '3'. Braces are not
                                        // required, so a bare 1,2 also counts as one group.
                                        List<String> ts = removeEmpty(p.split("[\\{\\}]"));
                                        Set<Integer> group1;
                                        Set<Integer> group2;
                                        // {1,2}{3} gives the 0-based sets {0,1} and {2}. A single
                                        // group such as {4} serves as both. Three or more groups,
                                        // or none as in {}, answer BAD_REQUEST and stop the loop
                                        // without running the action.
                                        if (ts.size() == 2) {  //2 groupes
                                            group1 = string1IndexedToInteger0Indexed(removeEmpty(ts.get(0).split(",")));  //0-indexed
                                            group2 = string1IndexedToInteger0Indexed(removeEmpty(ts.get(1).split(",")));  //0-indexed
                                        } else if (ts.size() == 1) { //Si 1 seul groupe, les deux groupes sont egaux
                                            group1 = string1IndexedToInteger0Indexed(removeEmpty(ts.get(0).split(",")));  //0-indexed
                                            // The same Set instance is used for both groups, so a
                                            // later change to one shows in the other.
                                            group2 = group1;
                                        } else {
                                            message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_REQUEST), "Bad description of T/R channel"));
                                            error = true;
                                            // Leaves only the for loop. The error flag keeps the
                                            // action from running with a partial list.
                                            break;
                                        }
                                        grp1Grp2.add(group1);
                                        grp1Grp2.add(group2);
                                        listeGrp1Grp2.add(grp1Grp2);
                                    }
                                    if (error == false) {
                                        // processCommand adds no content for this action, so a
                                        // success reply is just ANS_SET_CUSTOM_SCAN[OK].
                                        message.append(processCommand(new ActionSetCustomScan(listeGrp1Grp2)));
                                    }
                                }
                            }
                            case SET_PA_GAIN_TABLE -> {
                                List<String> parameters = new ArrayList<>(splitRx); //On creer une nouvelle liste
                                // Every argument after the command is a gain, so an empty call
                                // gives an empty array. A gain that Float.valueOf cannot parse
                                // reaches the outer handler as NumberFormatException.
                                Float[] gains = new Float[parameters.size() - 1];
                                for (int i = 1; i < parameters.size(); i++) {
                                    gains[i - 1] = Float.valueOf(parameters.get(i));
                                }
                                message.append(processCommand(new ActionSetGainPaTable(gains)));
                                
                            }
                            case SET_UT_GAIN_TABLE -> {
                                List<String> parameters = new ArrayList<>(splitRx);
                                // First parameter is the 1-based channel, shifted to 0-based;
                                // the rest are gains.
                                int ch = Integer.parseInt(parameters.get(1)) - 1;
                                // Sized for the arguments after the channel. With only a channel
                                // the array is empty, and with no channel get(1) above has already
                                // thrown to the outer handler.
                                Float[] gains = new Float[parameters.size() - 2];
                                for (int i = 2; i < parameters.size(); i++) {
                                    gains[i - 2] = Float.valueOf(parameters.get(i));
                                }
                                message.append(processCommand(new ActionSetGainUtTable(ch, gains)));
                            }
                            case GET_VOLTAGE -> { //get
                                // Argument-free getters ignore anything inside the parentheses and
                                // answer with the result the action holds after processAction.
                                message.append(processCommand(new ActionGetVoltage()));
                            }
                            case GET_SAMPLING_FREQUENCY -> {
                                message.append(processCommand(new ActionGetSamplingFrequency()));
                            }
                            case GET_PULSE_WIDTH -> {
                                message.append(processCommand(new ActionGetPulseWidth()));
                            }
                            case GET_TRANSMISSION_DELAY -> {
                                String p = splitRx.get(1);
                                try {
                                    int param = Integer.parseInt(p);
                                    if (param != -1) {
                                        param -= 1;
                                    }
                                    message.append(processCommand(new ActionGetTransmissionDelay(param)));
                                    
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                    
                                }
                            }
                            case GET_RECEPTION_DELAY -> {
                                String p = splitRx.get(1);
                                try {
                                    int param = Integer.parseInt(p);
                                    if (param != -1) {
                                        param -= 1;
                                    }
                                    message.append(processCommand(new ActionGetReceptionDelay(param)));
                                    
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                    
                                }
                            }
                            case GET_PULSE_REPETITION_FREQUENCY -> {
                                message.append(processCommand(new ActionGetPulseRepetitionFrequency()));
                                
                            }
                            case GET_DIGITALIZING_DELAY -> {
                                message.append(processCommand(new ActionGetDigitalizingDelay()));
                            }
                            case GET_DIGITALIZING_LENGTH -> {
                                message.append(processCommand(new ActionGetDigitalizingLength()));
                            }
                            case GET_GAIN_GENERAL -> {
                                message.append(processCommand(new ActionGetGainGeneral()));
                            }
                            case GET_ANALOGIC_GAIN -> {
                                message.append(processCommand(new ActionGetAnalogicGain()));
                            }
                            case GET_NUMERIC_GAIN -> {
                                message.append(processCommand(new ActionGetNumericGain()));
                            }
                            case GET_RECEPTION_CHANNEL_ACTIVE -> {
                                message.append(processCommand(new ActionGetReceptionChannelActive()));
                            }
                            case GET_TRANSMISSION_CHANNEL_ACTIVE -> {
                                message.append(processCommand(new ActionGetTransmissionChannelActive()));
                            }

                            case GET_ASCAN -> {
                                // Unlike the delay requests, -1 is not kept here: every value is
                                // shifted down by 1, so -1 becomes -2 and 0 becomes -1.
                                String p = splitRx.get(1);
                                try {
                                    int param = Integer.parseInt(p);
                                    param--;
                                    message.append(processCommand(new ActionGetAScan(param)));
                                    
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                    
                                }
                            }
                            case GET_ASCAN_F -> {
                                String p = splitRx.get(1);
                                try {
                                    int param = Integer.parseInt(p);
                                    param--;
                                    // answerStr keeps the text line so the binary path can write
                                    // it before the floats. For example, 512 samples on channel 1
                                    // give ANS_GET_ASCAN_F[OK] : 1 512 and then 2048 bytes.
                                    ActionGetAScanF a = new ActionGetAScanF(param);
                                    answerStr = message.append(processCommand(a)).toString();
                                    // Null when the action holds no result. Then only the text
                                    // line is sent, and its sample count reads 0.
                                    dataToSend = getRawResult(a);
                                    bAnswerRawDataToSend = true;
                                    
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                    
                                }
                            }
                            case GET_ALL_ASCAN_F -> {
                                ActionGetAllAScanF a = new ActionGetAllAScanF();
                                // The line carries the row count and row length, and rows × length
                                // × 4 bytes follow it. For example, 8 rows of 256 samples are
                                // followed by 8192 bytes.
                                answerStr = message.append(processCommand(a)).toString();
                                bAnswerRawDataToSend = true;
                                dataToSend = getRawResult(a);
                            }
                            case GET_CURRENT_GATE_AMPLITUDE -> {
                                String p = splitRx.get(1);
                                try {
                                    int param = Integer.parseInt(p);
                                    param--;
                                    message.append(processCommand(new ActionGetCurrentGateAmplitude(param)));
                                    
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                    
                                }
                            }
                            case GET_CURRENT_GATE_TOF -> {
                                String p = splitRx.get(1);
                                try {
                                    int param = Integer.parseInt(p);
                                    param--;
                                    message.append(processCommand(new ActionGetCurrentGateTOF(param)));
                                    
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                    
                                }
                            }
                            case GET_CODERS_VALUES -> {
                                message.append(processCommand(new ActionGetCodersValues()));
                            }
                            case GET_MAX_PEAK -> {
                                String p = splitRx.get(1);
                                try {
                                    int param = Integer.parseInt(p);
                                    param--;
                                    message.append(processCommand(new ActionGetMaxPeak(param)));
                                    
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), p));
                                    
                                }
                            }
                            case GET_SYSTEM_STATUS -> {
                                message.append(processCommand(new ActionGetSystemStatus()));
                            }
                            case GET_PA_CALIBRATION_STATUS -> {
                                message.append(processCommand(new ActionGetPaCalibrationStatus()));
                            }
                            case GET_UT_CALIBRATION_STATUS -> {
                                String p = splitRx.get(1);
                                // The 1-based channel is shifted to 0-based; a parse failure
                                // reaches the outer handler.
                                int param = Integer.parseInt(p) - 1;
                                message.append(processCommand(new ActionGetUtCalibrationStatus(param)));
                            }
                            case GET_PA_GAIN_TABLE -> {
                                message.append(processCommand(new ActionGetGainPaTable()));
                            }
                            case GET_UT_GAIN_TABLE -> {
                                try {
                                    // A missing argument throws IndexOutOfBoundsException, which
                                    // this local catch does not take, so the outer handler answers
                                    // instead.
                                    int p = Integer.parseInt(splitRx.get(1)) - 1;
                                    message.append(processCommand(new ActionGetGainUtTable(p)));
                                } catch (NumberFormatException e) {
                                    message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), splitRx.get(1)));
                                    
                                }
                            }
                            case GET_SYSTEM_CONNECTION -> {
                                message.append(processCommand(new ActionGetSystemConnection()));
                            }
                            case GET_CALIBRATION_DATE -> {
                                message.append(processCommand(new ActionGetCalibrationDate()));
                            }
                            default -> {
                                // Reached by any registered action type that has no branch above.
                                message.append(buildMessageHeader(EnumActionErrCode.UNSUPPORTED));
                                
                            }
                        }
                    } catch (IndexOutOfBoundsException | NumberFormatException e) {
                        // Truncating to the command name drops any partial text a branch had
                        // appended, then the whole raw request is echoed. For example,
                        // REQ_SET_VOLTAGE() parses to the name alone, get(1) throws, and the
                        // answer is ANS_SET_VOLTAGE[KO code description] : REQ_SET_VOLTAGE().
                        message.setLength(command.length());
                        message.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), rx));
                    }
                } else {
                    //malformed request
                    message.append(String.format("REQ_???%s : %s", buildMessageHeader(EnumActionErrCode.BAD_REQUEST), rx));
                }

                // Binary answers go straight to the byte stream and all others go through the
                // PrintWriter. Both start with ANS_ and end their line with CRLF, and in the
                // binary case the float bytes follow that CRLF.
                if (bAnswerRawDataToSend){
                    writeAnswer(formatAnswerString(answerStr),dataToSend);
                }else{
                    writeAnswer(formatAnswerString(message.toString()));
                }

                // Runs after the answer is flushed. disconnect sets the stop flag, so the loop
                // ends at its next check.
                if (bdisconnect == true) {
                    disconnect();
                }
            }
        }

    }

    /**
     * Hands the action to the events object, which fills it and returns a status. The reply is
     * that status header followed by content read back from the action, for example [OK] : 3.
     * Content is built whatever the status. The A-scan float types are tested first because their
     * content overloads take the concrete classes and would not be chosen through IAction.
     */
    public String processCommand(IAction<?, ?> action){
        EnumActionErrCode error = pse.processAction(action);
        String content="";
        if (action instanceof ActionGetAScanF actionF){
            content = buildMessageContent(actionF);
        }else if (action instanceof ActionGetAllAScanF actionALLF){
            content = buildMessageContent(actionALLF);
        }else if (!(action instanceof ActionSetCustomScan)){
            //custom scan answers carry no content
            content = buildMessageContent(action);
        }
        return String.format("%s%s",buildMessageHeader(error),content);
    }

    /**
     * SUCCESS gives [OK]. Any other code gives [KO <code> <description>], taken from the enum's
     * getErrCode and getDescription.
     */
    public String buildMessageHeader(EnumActionErrCode errCode) {
        if (errCode == EnumActionErrCode.SUCCESS) {
            return "[OK]";
        } else {
            return String.format("[KO %d %s]", errCode.getErrCode(), errCode.getDescription());
        }
    }

    /**
     * Chooses the text from the action's base class and the runtime class of its parameter or
     * result. Integer values are channel indices and are turned back to 1-based, doubles use three
     * decimals in the default locale, and arrays go through resultArrayToString. A type not
     * handled throws UnsupportedOperationException, which the receive loop's catch does not cover.
     */
    private String buildMessageContent(IAction<?, ?> action) {
        // Void actions echo their parameter through its toString when they carry one.
        if (action instanceof ActionBaseVoid actionVoid) {
            if (actionVoid.getParameter() == null) {
                return "";
            } else {
                return String.format(" : %s", actionVoid.getParameter());
            }
        } else if (action instanceof ActionBaseSet actionSet) {
            // The parameter must be non-null here, since getClass is called on it. Classes are
            // compared exactly, so a subclass of a listed type ends at the final throw.
            if (actionSet.getParameter().getClass() == Integer.class) {
                int p = (Integer) actionSet.getParameter();
                p++; //Au niveau du protocle (USER POINT OF VIEW) les index sont 1 indexés
                return String.format(" : %d", p);
            } else if (actionSet.getParameter().getClass() == Double.class) {
                // Reverses the 0.001 input scaling, so the reply is in the client's unit.
                if (actionSet instanceof ActionSetPulseRepetitionFrequency) {
                    return String.format(" : %.3f", (Double) actionSet.getParameter() * 1000.);
                } else {
                    return String.format(" : %.3f", actionSet.getParameter());
                }
            } else if (actionSet.getParameter().getClass() == Float[].class) {
                if (actionSet.getParameter().getClass().isArray() == true) {
                    Number[] q = (Number[]) actionSet.getParameter();
                    return String.format(" : %s", resultArrayToString(q));
                } else {
                    return resultArrayToString((Float[]) actionSet.getParameter());
                }
            } else if (actionSet.getParameter().getClass() == EnumTestMode.class) {
                ActionSetTestMode actionTestMode = (ActionSetTestMode) action;
                return " : " + enumToString(actionTestMode.getParameter());
            } else if (actionSet.getParameter().getClass() == Boolean.class) {
                boolean b = (Boolean) actionSet.getParameter();
                return String.format(" : %s", b?"yes":"no");
            }

            else if (actionSet.getParameter().getClass() == ArrayList.class) {
                // Only the element count is reported, for example 3 for a three-entry list.
                ArrayList<?> s = (ArrayList<?>) actionSet.getParameter();
                return String.format(" : %s", s.size());
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (action instanceof ActionBaseGet actionGet) {
            // A null result adds nothing after the header.
            if (actionGet.getResult() == null) {
                return "";
            } else if (actionGet.getResult().getClass().isArray()){
                Number [] s = (Number []) actionGet.getResult();
                return String.format(" : %s", resultArrayToString(s));
            } else if (actionGet.getResult().getClass() == Integer.class) {
                // -1 is kept as is and any other value gains 1, so 0 reports as 1.
                int p = (Integer) actionGet.getResult();
                p = p==-1?-1:p+1; //Au niveau du protocle (USER POINT OF VIEW) les index sont 1 indexés
                return String.format(" : %d", p);
            } else if (actionGet.getResult().getClass() == Double.class) {
                double d = (Double) actionGet.getResult();
                if (actionGet instanceof ActionGetPulseRepetitionFrequency) {
                    return String.format(" : %.3f",  d*1000.);
                }else{
                    return String.format(" : %.3f",  d);
                }
            } else if (actionGet.getResult().getClass() == Boolean.class) {
                boolean b = (Boolean) actionGet.getResult();
                // Get booleans read OK or KO, whereas set booleans echo yes or no.
                return String.format(" : %s", b?"OK":"KO");
            }else if (actionGet.getResult().getClass() == String.class) {
                return String.format(" : %s", actionGet.getResult());
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (action instanceof ActionBaseChannelSet actionChannelSet) {
            int index = actionChannelSet.getChannelIndex()==-1?-1:actionChannelSet.getChannelIndex() + 1; //Au niveau du protocol les index sont 1 indexés
            // With no parameter only the index is sent. A scalar parameter is formatted with %.3f,
            // which accepts floating-point values only, so an Integer here would throw.
            if (actionChannelSet.getParameter() == null) {
                return String.format(" : %d", index);
            } else if (actionChannelSet.getParameter().getClass().isArray() == true) {
                Number[] q = (Number[]) actionChannelSet.getParameter();
                return String.format(" : %d %s", index, resultArrayToString(q));
            } else {
                return String.format(" : %d %.3f", index, actionChannelSet.getParameter());
            }
        } else if (action instanceof ActionBaseChannelGet actionGet) {
            // Same index rule as the set case: -1 stays -1 and others gain 1, so 2 reports as 3. A
            // result that is neither an array nor a Boolean goes through %.3f and must be
            // floating-point.
            int index = actionGet.getChannelIndex()==-1?-1:actionGet.getChannelIndex() + 1; //Au niveau du protocol les index sont 1 indexés
            if (actionGet.getResult() == null) {
                return String.format(" : %d", index);
            } else if (actionGet.getResult().getClass().isArray() == true) {
                Number[] q = (Number[]) actionGet.getResult();
                return String.format(" : %d %s", index, resultArrayToString(q));
            } else if (actionGet.getResult().getClass() == Boolean.class) {
                boolean b = (Boolean) actionGet.getResult();
                return String.format(" : %d %s", index, b?"OK":"KO");
            } else {
                return String.format(" : %d %.3f", index, actionGet.getResult());
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Packs the samples in order as 4-byte little-endian floats, so 512 samples make 2048 bytes.
     * The buffer is filled exactly, so its whole backing array is what writeAnswer sends.
     */
    private ByteBuffer getRawResult(ActionGetAScanF action){
        float [] values = action.getResult();
        if (values == null){
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(Float.BYTES*values.length);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for(float e:values) {
            byteBuffer.putFloat(e);
        }
        return byteBuffer;
    }

    private ByteBuffer getRawResult(ActionGetAllAScanF action){
        float [][] values = action.getResult();
        if (values == null){
            return null;
        }
        // Sized from the first row, so every row must have that length. Rows are written one after
        // another, starting with row 0.
        ByteBuffer byteBuffer = ByteBuffer.allocate(Float.BYTES*values.length*values[0].length);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for (float [] data : values){
            for(float e : data) {
                byteBuffer.putFloat(e);
            }
        }
        return byteBuffer;
    }


    private String buildMessageContent(ActionGetAScanF action){
            // Reports the 1-based channel and the sample count, which is 0 when there is no
            // result. This lets the client know how many 4-byte floats follow the line.
            return String.format(" : %d %d", action.getChannelIndex() + 1,action.getResult()==null?0:action.getResult().length);
    }

    private String buildMessageContent(ActionGetAllAScanF action) {
        float [] [] result = action.getResult();
        // Header carries the row count then the row length, which lets the client know how many
        // bytes follow: rows × length × 4. Both are 0 when there is no result, as no bytes follow.
        return String.format(" : %d %d",result==null?0:result.length, result==null?0:result[0].length);
    }

    private String resultArrayToString(Number[] s) {
        // Layout is "<count> {v1;v2;...}", e.g. three Float values give "3 {1.0;2.5;3.0}"; an
        // empty array gives "0 {}".
        StringBuilder resultfinal = new StringBuilder(String.format("%d {", s.length));
        String format;
        // The array's runtime type picks the format. Float and Double use one decimal in the
        // default locale, so 2.46 prints as 2.5, and any other element type throws.
        if (s instanceof Integer[]) {
            format = "%d";
        } else if (s instanceof Double[] || s instanceof Float[]) {
            format = "%.1f";
        } else {
            throw new UnsupportedOperationException();
        }
        String sep = "";
        for (Number i : s) {
            resultfinal.append(sep).append(String.format(format, i));
            sep = ";";
        }
        resultfinal.append("}");
        return resultfinal.toString();
    }

    /**
     * The text after REQ_ is split on '(', ')' and ';', and String.split drops trailing empty
     * pieces. For example, REQ_SET_TRANSMISSION_DELAY(3;12.5) gives [SET_TRANSMISSION_DELAY, 3,
     * 12.5]. Spaces are kept, so ( 3 ) yields the argument ' 3', which Integer.parseInt refuses.
     */
    public List<String> parseRequest(String request) {
        if (request == null || request.startsWith("REQ_") == false || request.indexOf("(",0) == -1) {
            return null;
        }
        String regex1 = String.format("(%s){1}", "REQ_");
        String regex2 = "[();]";
        // Piece 0 is empty because the line starts with REQ_. Piece 1 runs up to any later REQ_ in
        // the line, and anything after that is ignored.
        String[] splt1 = request.split(regex1);
        String[] splt = splt1[1].split(regex2);
        return new ArrayList<>(Arrays.asList(splt));
    }

    /**
     * Frames every answer with the ANS_ prefix and a CRLF terminator, so a message GET_VOLTAGE[OK]
     * is sent as ANS_GET_VOLTAGE[OK] plus CRLF.
     */
    public String formatAnswerString(String str) {
        return String.format("%s%s\r\n", "ANS_", str);
    }

    /**
     * PrintWriter reports no I/O error by exception, so unlike the byte overload this path has no
     * disconnect handling. Flushing each answer keeps text ahead of any later raw bytes on the
     * shared stream.
     */
    private void writeAnswer(String answer) {
        out.write(answer);
        out.flush();
        log(answer);
    }

    /**
     * Writes the header line in the platform default charset, then the raw bytes, and flushes once
     * so both reach the client together. A closed socket is handled as in the read path: the
     * events object is told, and the server stops.
     */
    public void writeAnswer(String answer, ByteBuffer data) {
        try {
            os.write(answer.getBytes());
            if (data != null) {
                os.write(data.array());
            }
            os.flush();
            log(answer);
        } catch (SocketException e){
            log("Tcp socket has been closed by client.");
            processCommand(new ActionDisconnect());
            disconnect();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void disconnect() {
        try {
            bStop = true;
            out.close();
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the non-empty pieces in order, dropping the blanks that split leaves next to braces
     * and commas. For example, '1,,2' splits to '1', '', '2' and keeps '1' and '2'.
     */
    private List<String> removeEmpty(String[] source) {
        List<String> list = new ArrayList<>();
        for (String s : source) {
            if (s.isEmpty() != true && s != null) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * Shifts each entry from 1-based to 0-based, and the HashSet drops duplicates and order, so
     * 3,1,3 gives {0,2}. A non-number throws NumberFormatException, which the receive loop answers
     * with BAD_DATA_FORMAT.
     */
    private Set<Integer> string1IndexedToInteger0Indexed(List<String> source) {
        Set<Integer> s = new HashSet<>();
        for (String chaine : source){
            s.add(Integer.valueOf(chaine)-1); //On rends les valeurs 0 indexées
        }
        return s;
    }
}
