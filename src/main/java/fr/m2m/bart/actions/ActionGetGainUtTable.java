/*
 * Read for one channel whose result is its Ut gain table as boxed Floats.
 */
package fr.m2m.bart.actions;

public class ActionGetGainUtTable extends ActionBaseChannelGet<Float[]> {

    public ActionGetGainUtTable(int channelIndex) {
        super(channelIndex);
    }
}
