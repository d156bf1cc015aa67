/*
 * Set action for one channel, or -1 for all, that carries a transmission delay.
 */
package fr.m2m.bart.actions;

public class ActionSetTransmissionDelay extends ActionBaseChannelSet<Double> {

    public ActionSetTransmissionDelay(int channelIndex, double delay) {
        super(channelIndex, delay);
    }
}
