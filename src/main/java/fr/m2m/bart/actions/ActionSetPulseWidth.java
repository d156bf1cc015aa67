/*
 * Set action that carries the pulse width, boxed from a primitive double.
 */
package fr.m2m.bart.actions;

public class ActionSetPulseWidth extends ActionBaseSet<Double> {

    public ActionSetPulseWidth(double width) {
        super(width);
    }
}
