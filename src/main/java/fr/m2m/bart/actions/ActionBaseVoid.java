package fr.m2m.bart.actions;

import fr.m2m.bart.interfaces.IAction;

/**
 * An action with neither parameter nor result.
 */
public abstract class ActionBaseVoid implements IAction<Object, Void> {

    /**
     * Protected and non-final so a subclass can attach a parameter; otherwise it stays null.
     */
    protected Object parameter;

    /**
     * @return null unless the action carries a parameter
     */
    public Object getParameter() {
        return this.parameter;
    }
}
