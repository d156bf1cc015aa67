/*
 * Set action that carries the FIR on/off flag, boxed from a primitive boolean.
 */
package fr.m2m.bart.actions;

public class ActionSetFIREnable extends ActionBaseSet<Boolean> {

    public ActionSetFIREnable(boolean enable) {
        super(enable);
    }
}
