/*
 * Read for one channel whose Double result is its transmission delay.
 */
package fr.m2m.bart.actions;

public class ActionGetTransmissionDelay extends ActionBaseChannelGet<Double> {

    public ActionGetTransmissionDelay(int channelIndex) {
        super(channelIndex);
    }
}
