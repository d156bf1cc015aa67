/*
 * Set action whose only parameter is one EnumTestMode value.
 */
package fr.m2m.bart.actions;

public class ActionSetTestMode extends ActionBaseSet<EnumTestMode> {

    public ActionSetTestMode(EnumTestMode mode) {
        super(mode);
    }
}
