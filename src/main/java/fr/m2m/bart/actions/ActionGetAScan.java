/*
 * Channel read whose result the system fills with boxed Float samples.
 */
package fr.m2m.bart.actions;

public class ActionGetAScan extends ActionBaseChannelGet<Float[]> {

    public ActionGetAScan(int channelIndex) {
        super(channelIndex);
    }
}
