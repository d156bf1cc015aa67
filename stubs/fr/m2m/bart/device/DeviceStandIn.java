/*
 * Stand-in for the ultrasonic acquisition system: its electronics and the application that drives
 * them, which these machines lack. It keeps the state such a system keeps (settings, channel
 * delays, gain tables, test and coders) and computes every result from it, A-scans included: one
 * gaussian echo per channel, placed by the channel's delays and scaled by voltage and gains.
 */
package fr.m2m.bart.device;

import fr.m2m.bart.actions.ActionBaseChannelGet;
import fr.m2m.bart.actions.ActionBaseChannelSet;
import fr.m2m.bart.actions.ActionBaseGet;
import fr.m2m.bart.actions.ActionBaseSet;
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
import fr.m2m.bart.interfaces.IProtocolServerEvents;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DeviceStandIn implements IProtocolServerEvents {

    private static final int CHANNELS = 8;
    private static final int GAIN_TABLE_SIZE = 8;
    /** Time of flight of the echo, in µs, before the channel's delays. */
    private static final double ECHO_TIME = 5;

    private double voltage = 100;
    private double samplingFrequency = 100;
    private double pulseWidth = 0.1;
    private double pulseRepetitionFrequency = 1.0;
    private double digitalizingDelay = 0;
    private double digitalizingLength = 10.24;
    private double gainGeneral = 0;
    private double analogicGain = 0;
    private double numericGain = 0;
    private int receptionChannelActive = 0;
    private int transmissionChannelActive = 0;
    private final double[] transmissionDelays = new double[CHANNELS];
    private final double[] receptionDelays = new double[CHANNELS];

    private EnumTestMode testMode = EnumTestMode.CONV_TX_ALL_RX_ALL;
    private boolean firEnable = false;
    private double firCenterFrequency = 5;
    private List<List<Set<Integer>>> customScan;

    private Float[] paGainTable = zeros();
    private final Float[][] utGainTables = new Float[CHANNELS][];
    private boolean paCalibrated = false;
    private final boolean[] utCalibrated = new boolean[CHANNELS];
    private LocalDate calibrationDate = LocalDate.now();

    private boolean testRunning = false;
    private int testCount = 0;
    private int scanCount = 0;
    private final double[] maxPeaks = new double[CHANNELS];

    public DeviceStandIn() {
        Arrays.setAll(this.utGainTables, i -> zeros());
    }

    @Override
    public synchronized EnumActionErrCode processAction(IAction<?, ?> action) {
        if (action instanceof ActionBaseSet<?> set) {
            return this.set(set);
        } else if (action instanceof ActionBaseGet<?> get) {
            this.get(get);
        } else if (action instanceof ActionBaseChannelSet<?> set) {
            return this.setChannel(set);
        } else if (action instanceof ActionBaseChannelGet<?> get) {
            if (!isChannel(get.getChannelIndex())) {
                return EnumActionErrCode.BAD_DATA_FORMAT;
            }
            this.getChannel(get);
        } else if (action instanceof ActionStartTest) {
            this.testRunning = true;
            this.testCount++;
            this.scanCount = 0;
            Arrays.fill(this.maxPeaks, 0);
        } else if (action instanceof ActionStopTest) {
            this.testRunning = false;
        } else if (action instanceof ActionGainPaReset) {
            this.paGainTable = zeros();
            this.paCalibrated = false;
        } else if (action instanceof ActionGainUtReset) {
            Arrays.setAll(this.utGainTables, i -> zeros());
            Arrays.fill(this.utCalibrated, false);
        }
        return EnumActionErrCode.SUCCESS;
    }

    private EnumActionErrCode set(ActionBaseSet<?> action) {
        if (action instanceof ActionSetVoltage a) {
            this.voltage = a.getParameter();
        } else if (action instanceof ActionSetSamplingFrequency a) {
            this.samplingFrequency = a.getParameter();
        } else if (action instanceof ActionSetPulseWidth a) {
            this.pulseWidth = a.getParameter();
        } else if (action instanceof ActionSetPulseRepetitionFrequency a) {
            this.pulseRepetitionFrequency = a.getParameter();
        } else if (action instanceof ActionSetDigitalizingDelay a) {
            this.digitalizingDelay = a.getParameter();
        } else if (action instanceof ActionSetDigitalizingLength a) {
            this.digitalizingLength = a.getParameter();
        } else if (action instanceof ActionSetGainGeneral a) {
            this.gainGeneral = a.getParameter();
        } else if (action instanceof ActionSetAnalogicGain a) {
            this.analogicGain = a.getParameter();
        } else if (action instanceof ActionSetNumericGain a) {
            this.numericGain = a.getParameter();
        } else if (action instanceof ActionSetReceptionChannelActive a) {
            if (!isChannel(a.getParameter())) {
                return EnumActionErrCode.BAD_DATA_FORMAT;
            }
            this.receptionChannelActive = a.getParameter();
        } else if (action instanceof ActionSetTransmissionChannelActive a) {
            if (!isChannel(a.getParameter())) {
                return EnumActionErrCode.BAD_DATA_FORMAT;
            }
            this.transmissionChannelActive = a.getParameter();
        } else if (action instanceof ActionSetTestMode a) {
            this.testMode = a.getParameter();
        } else if (action instanceof ActionSetFIREnable a) {
            this.firEnable = a.getParameter();
        } else if (action instanceof ActionSetFIRCenterFrequency a) {
            this.firCenterFrequency = a.getParameter();
        } else if (action instanceof ActionSetCustomScan a) {
            for (List<Set<Integer>> shot : a.getParameter()) {
                for (Set<Integer> group : shot) {
                    for (int channel : group) {
                        if (!isChannel(channel)) {
                            return EnumActionErrCode.BAD_DATA_FORMAT;
                        }
                    }
                }
            }
            this.customScan = a.getParameter();
        } else if (action instanceof ActionSetGainPaTable a) {
            this.paGainTable = a.getParameter().clone();
            this.paCalibrated = true;
            this.calibrationDate = LocalDate.now();
        }
        return EnumActionErrCode.SUCCESS;
    }

    private EnumActionErrCode setChannel(ActionBaseChannelSet<?> action) {
        int channel = action.getChannelIndex();
        boolean everyChannel = channel == -1 && !(action instanceof ActionSetGainUtTable);
        if (!everyChannel && !isChannel(channel)) {
            return EnumActionErrCode.BAD_DATA_FORMAT;
        }
        if (action instanceof ActionSetTransmissionDelay a) {
            setDelay(this.transmissionDelays, channel, a.getParameter());
        } else if (action instanceof ActionSetReceptionDelay a) {
            setDelay(this.receptionDelays, channel, a.getParameter());
        } else if (action instanceof ActionSetGainUtTable a) {
            this.utGainTables[channel] = a.getParameter().clone();
            this.utCalibrated[channel] = true;
            this.calibrationDate = LocalDate.now();
        }
        return EnumActionErrCode.SUCCESS;
    }

    private void get(ActionBaseGet<?> action) {
        if (action instanceof ActionGetVoltage a) {
            a.setResult(this.voltage);
        } else if (action instanceof ActionGetSamplingFrequency a) {
            a.setResult(this.samplingFrequency);
        } else if (action instanceof ActionGetPulseWidth a) {
            a.setResult(this.pulseWidth);
        } else if (action instanceof ActionGetPulseRepetitionFrequency a) {
            a.setResult(this.pulseRepetitionFrequency);
        } else if (action instanceof ActionGetDigitalizingDelay a) {
            a.setResult(this.digitalizingDelay);
        } else if (action instanceof ActionGetDigitalizingLength a) {
            a.setResult(this.digitalizingLength);
        } else if (action instanceof ActionGetGainGeneral a) {
            a.setResult(this.gainGeneral);
        } else if (action instanceof ActionGetAnalogicGain a) {
            a.setResult(this.analogicGain);
        } else if (action instanceof ActionGetNumericGain a) {
            a.setResult(this.numericGain);
        } else if (action instanceof ActionGetReceptionChannelActive a) {
            a.setResult(this.receptionChannelActive);
        } else if (action instanceof ActionGetTransmissionChannelActive a) {
            a.setResult(this.transmissionChannelActive);
        } else if (action instanceof ActionGetGainPaTable a) {
            a.setResult(this.paGainTable.clone());
        } else if (action instanceof ActionGetCodersValues a) {
            a.setResult(new Integer[] {this.scanCount, this.testCount});
        } else if (action instanceof ActionGetSystemStatus a) {
            a.setResult(true);
        } else if (action instanceof ActionGetSystemConnection a) {
            a.setResult(true);
        } else if (action instanceof ActionGetPaCalibrationStatus a) {
            a.setResult(this.paCalibrated);
        } else if (action instanceof ActionGetCalibrationDate a) {
            a.setResult(this.calibrationDate.toString());
        } else if (action instanceof ActionGetAllAScanF a) {
            this.countAcquisition();
            float[][] rows;
            if (this.customScan == null) {
                rows = new float[CHANNELS][];
                Arrays.setAll(rows, this::acquire);
            } else {
                // One row per shot: the A-scan of the shot's lowest receive channel, or silence.
                rows = new float[this.customScan.size()][];
                for (int shot = 0; shot < rows.length; shot++) {
                    Set<Integer> receivers = this.customScan.get(shot).get(1);
                    rows[shot] = receivers.isEmpty() ? new float[this.samples()] : this.acquire(Collections.min(receivers));
                }
            }
            a.setResult(rows);
        }
    }

    private void getChannel(ActionBaseChannelGet<?> action) {
        int channel = action.getChannelIndex();
        if (action instanceof ActionGetTransmissionDelay a) {
            a.setResult(this.transmissionDelays[channel]);
        } else if (action instanceof ActionGetReceptionDelay a) {
            a.setResult(this.receptionDelays[channel]);
        } else if (action instanceof ActionGetGainUtTable a) {
            a.setResult(this.utGainTables[channel].clone());
        } else if (action instanceof ActionGetUtCalibrationStatus a) {
            a.setResult(this.utCalibrated[channel]);
        } else if (action instanceof ActionGetMaxPeak a) {
            a.setResult(this.maxPeaks[channel]);
        } else if (action instanceof ActionGetCurrentGateAmplitude a) {
            a.setResult(amplitude(this.ascan(channel)));
        } else if (action instanceof ActionGetCurrentGateTOF a) {
            a.setResult(this.time(peak(this.ascan(channel))));
        } else if (action instanceof ActionGetAScan a) {
            this.countAcquisition();
            float[] ascan = this.acquire(channel);
            Float[] samples = new Float[ascan.length];
            Arrays.setAll(samples, i -> ascan[i]);
            a.setResult(samples);
        } else if (action instanceof ActionGetAScanF a) {
            this.countAcquisition();
            a.setResult(this.acquire(channel));
        }
    }

    private void countAcquisition() {
        if (this.testRunning) {
            this.scanCount++;
        }
    }

    /** An A-scan acquired on the channel, whose amplitude counts for the max peak once a test has begun. */
    private float[] acquire(int channel) {
        float[] ascan = this.ascan(channel);
        if (this.testCount > 0) {
            this.maxPeaks[channel] = Math.max(this.maxPeaks[channel], amplitude(ascan));
        }
        return ascan;
    }

    private float[] ascan(int channel) {
        double gain = this.gainGeneral + this.analogicGain + this.numericGain;
        double amplitude = Math.min(100, 50 * this.voltage / 100 * Math.pow(10, gain / 20));
        double echo = ECHO_TIME + this.transmissionDelays[channel] + this.receptionDelays[channel];
        float[] ascan = new float[this.samples()];
        for (int i = 0; i < ascan.length; i++) {
            double x = (this.time(i) - echo) / this.pulseWidth;
            ascan[i] = (float) (amplitude * Math.exp(-x * x));
        }
        return ascan;
    }

    private int samples() {
        return (int) Math.max(0, Math.round(this.digitalizingLength * this.samplingFrequency));
    }

    /** Time of sample i, in µs. */
    private double time(int i) {
        return this.digitalizingDelay + i / this.samplingFrequency;
    }

    /** The largest sample, 0 for an empty A-scan. */
    private static double amplitude(float[] ascan) {
        return ascan.length == 0 ? 0 : ascan[peak(ascan)];
    }

    /** Index of the largest sample, 0 for an empty A-scan. */
    private static int peak(float[] ascan) {
        int peak = 0;
        for (int i = 1; i < ascan.length; i++) {
            if (ascan[i] > ascan[peak]) {
                peak = i;
            }
        }
        return peak;
    }

    private static void setDelay(double[] delays, int channel, double delay) {
        if (channel == -1) {
            Arrays.fill(delays, delay);
        } else {
            delays[channel] = delay;
        }
    }

    private static boolean isChannel(int channel) {
        return channel >= 0 && channel < CHANNELS;
    }

    private static Float[] zeros() {
        Float[] table = new Float[GAIN_TABLE_SIZE];
        Arrays.fill(table, 0f);
        return table;
    }
}
