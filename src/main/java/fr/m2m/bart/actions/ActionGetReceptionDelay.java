/*
 * Read for one channel whose Double result is its reception delay.
 */
package fr.m2m.bart.actions;

public class ActionGetReceptionDelay extends ActionBaseChannelGet<Double> {

    public ActionGetReceptionDelay(int channelIndex) {
        super(channelIndex);
    }
}
