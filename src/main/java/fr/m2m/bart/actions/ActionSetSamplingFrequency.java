/*
 * Set action that carries the sampling frequency, boxed from a primitive double.
 */
package fr.m2m.bart.actions;

public class ActionSetSamplingFrequency extends ActionBaseSet<Double> {

    public ActionSetSamplingFrequency(double frequency) {
        super(frequency);
    }
}
