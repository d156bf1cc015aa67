/*
 * Read for one channel whose Boolean result is its Ut calibration status.
 */
package fr.m2m.bart.actions;

public class ActionGetUtCalibrationStatus extends ActionBaseChannelGet<Boolean> {

    public ActionGetUtCalibrationStatus(int channelIndex) {
        super(channelIndex);
    }
}
