/*
 * Set action whose only parameter is the reception channel to activate.
 */
package fr.m2m.bart.actions;

public class ActionSetReceptionChannelActive extends ActionBaseSet<Integer> {

    public ActionSetReceptionChannelActive(int channelIndex) {
        super(channelIndex);
    }
}
