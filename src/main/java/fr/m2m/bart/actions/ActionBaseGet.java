package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * An action that reads one value of the acquisition system, which sets the result.
 */
public abstract class ActionBaseGet<T> implements IAction<Void, T> {

    /**
     * Null until the acquisition system sets it, and still null when the action fails.
     */
    private T result;

    public T getResult() {
        return this.result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
