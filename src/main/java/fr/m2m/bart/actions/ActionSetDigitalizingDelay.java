/*
 * Set action that carries the digitalizing delay, boxed from a primitive double.
 */
package fr.m2m.bart.actions;

public class ActionSetDigitalizingDelay extends ActionBaseSet<Double> {

    public ActionSetDigitalizingDelay(double delay) {
        super(delay);
    }
}
