/*
 * Set action for one channel that carries its Ut gain table as boxed Floats.
 */
package fr.m2m.bart.actions;

public class ActionSetGainUtTable extends ActionBaseChannelSet<Float[]> {

    public ActionSetGainUtTable(int channelIndex, Float[] gains) {
        super(channelIndex, gains);
    }
}
