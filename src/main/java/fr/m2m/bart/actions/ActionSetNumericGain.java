/*
 * Set action that carries the numeric gain, boxed from a primitive double.
 */
package fr.m2m.bart.actions;

public class ActionSetNumericGain extends ActionBaseSet<Double> {

    public ActionSetNumericGain(double gain) {
        super(gain);
    }
}
