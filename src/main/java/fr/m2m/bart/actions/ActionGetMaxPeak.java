/*
 * Read for one channel whose Double result is its max peak.
 */
package fr.m2m.bart.actions;

public class ActionGetMaxPeak extends ActionBaseChannelGet<Double> {

    public ActionGetMaxPeak(int channelIndex) {
        super(channelIndex);
    }
}
