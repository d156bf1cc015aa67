package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * An action that sets one value of a channel (0-based index, -1 for every channel where the
 * command allows it).
 */
public abstract class ActionBaseChannelSet<T> implements IAction<T, Void> {

    /**
     * -1 addresses every channel where the command allows it; the test expects -1 echoed back.
     */
    private final int channelIndex;
    private final T parameter;

    public ActionBaseChannelSet(int channelIndex, T parameter) {
        this.channelIndex = channelIndex;
        // The reference is stored as given, so an array parameter stays shared with the caller.
        this.parameter = parameter;
    }

    public int getChannelIndex() {
        return this.channelIndex;
    }

    public T getParameter() {
        return this.parameter;
    }
}
