/*
 * Set action for one channel, or -1 for all, that carries a reception delay.
 */
package fr.m2m.bart.actions;

public class ActionSetReceptionDelay extends ActionBaseChannelSet<Double> {

    public ActionSetReceptionDelay(int channelIndex, double delay) {
        super(channelIndex, delay);
    }
}
