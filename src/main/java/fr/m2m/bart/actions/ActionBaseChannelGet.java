package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * An action that reads one value of a channel (0-based index), which the acquisition system sets
 * as the result.
 */
public abstract class ActionBaseChannelGet<T> implements IAction<Void, T> {

    /**
     * Fixed when the action is built, so one action always reads the same channel.
     */
    private final int channelIndex;
    /**
     * Null until the acquisition system sets it; an action that fails leaves it null.
     */
    private T result;

    public ActionBaseChannelGet(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    public int getChannelIndex() {
        return this.channelIndex;
    }

    public T getResult() {
        return this.result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
