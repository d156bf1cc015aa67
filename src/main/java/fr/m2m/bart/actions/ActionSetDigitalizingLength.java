/*
 * Set action that carries the digitalizing length, boxed from a primitive double.
 */
package fr.m2m.bart.actions;

public class ActionSetDigitalizingLength extends ActionBaseSet<Double> {

    public ActionSetDigitalizingLength(double length) {
        super(length);
    }
}
