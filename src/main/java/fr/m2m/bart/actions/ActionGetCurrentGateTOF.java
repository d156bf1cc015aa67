/*
 * Read for one channel whose Double result is its current gate TOF.
 */
package fr.m2m.bart.actions;

public class ActionGetCurrentGateTOF extends ActionBaseChannelGet<Double> {

    public ActionGetCurrentGateTOF(int channelIndex) {
        super(channelIndex);
    }
}
