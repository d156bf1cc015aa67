/*
 * Read for one channel whose Double result is its current gate amplitude.
 */
package fr.m2m.bart.actions;

public class ActionGetCurrentGateAmplitude extends ActionBaseChannelGet<Double> {

    public ActionGetCurrentGateAmplitude(int channelIndex) {
        super(channelIndex);
    }
}
