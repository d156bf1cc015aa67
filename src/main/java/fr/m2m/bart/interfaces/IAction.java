package fr.m2m.bart.interfaces;

/**
 * An action that the protocol server hands to the acquisition system, which carries it out and
 * fills its result.
 *
 * @param <P> type of the action's parameter
 * @param <R> type of the action's result
 */
public interface IAction<P, R> {

    /**
     * Most names match the wire command after REQ_ and ANS_; SET_FIR_CENTER_FREQUENCY goes out as
     * SET_FIR_FREQUENCY, and the reset commands as PA_GAIN_RESET and UT_GAIN_RESET.
     */
    enum EActionType {
        DISCONNECT,
        /**
         * No action class carries it: a system failing every action still answers [OK] : 0.7 in
         * the test.
         */
        PROTOCOL,
        SET_TEST_MODE,
        START_TEST,
        STOP_TEST,
        PA_GAIN_RESET,
        UT_GAIN_RESET,
        SET_VOLTAGE,
        SET_SAMPLING_FREQUENCY,
        SET_PULSE_WIDTH,
        SET_TRANSMISSION_DELAY,
        SET_RECEPTION_DELAY,
        SET_PULSE_REPETITION_FREQUENCY,
        SET_DIGITALIZING_DELAY,
        SET_DIGITALIZING_LENGTH,
        SET_GAIN_GENERAL,
        SET_ANALOGIC_GAIN,
        SET_NUMERIC_GAIN,
        SET_RECEPTION_CHANNEL_ACTIVE,
        SET_TRANSMISSION_CHANNEL_ACTIVE,
        SET_FIR_ENABLE,
        SET_FIR_CENTER_FREQUENCY,
        SET_CUSTOM_SCAN,
        SET_PA_GAIN_TABLE,
        SET_UT_GAIN_TABLE,
        GET_VOLTAGE,
        GET_SAMPLING_FREQUENCY,
        GET_PULSE_WIDTH,
        GET_TRANSMISSION_DELAY,
        GET_RECEPTION_DELAY,
        GET_PULSE_REPETITION_FREQUENCY,
        GET_DIGITALIZING_DELAY,
        GET_DIGITALIZING_LENGTH,
        GET_GAIN_GENERAL,
        GET_ANALOGIC_GAIN,
        GET_NUMERIC_GAIN,
        GET_RECEPTION_CHANNEL_ACTIVE,
        GET_TRANSMISSION_CHANNEL_ACTIVE,
        GET_ASCAN,
        GET_ASCAN_F,
        GET_ALL_ASCAN_F,
        GET_CURRENT_GATE_AMPLITUDE,
        GET_CURRENT_GATE_TOF,
        GET_CODERS_VALUES,
        GET_MAX_PEAK,
        GET_PA_GAIN_TABLE,
        GET_UT_GAIN_TABLE,
        GET_UT_CALIBRATION_STATUS,
        GET_PA_CALIBRATION_STATUS,
        GET_SYSTEM_STATUS,
        GET_SYSTEM_CONNECTION,
        GET_CALIBRATION_DATE
    }
}
