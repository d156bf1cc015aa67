/*
 * Set action whose only parameter is the transmission channel to activate.
 */
package fr.m2m.bart.actions;

public class ActionSetTransmissionChannelActive extends ActionBaseSet<Integer> {

    public ActionSetTransmissionChannelActive(int channelIndex) {
        super(channelIndex);
    }
}
