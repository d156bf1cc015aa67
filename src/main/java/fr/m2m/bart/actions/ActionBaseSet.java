package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * An action that sets one value of the acquisition system.
 */
public abstract class ActionBaseSet<T> implements IAction<T, Void> {

    private final T parameter;

    public ActionBaseSet(T parameter) {
        // The reference is stored as given; an array handed in is shared, not copied.
        this.parameter = parameter;
    }

    public T getParameter() {
        return this.parameter;
    }
}
