/*
 * Set action that carries the analogic gain, boxed from a primitive double.
 */
package fr.m2m.bart.actions;

public class ActionSetAnalogicGain extends ActionBaseSet<Double> {

    public ActionSetAnalogicGain(double gain) {
        super(gain);
    }
}
