/*
 * Set action that carries the FIR center frequency, boxed from a primitive double.
 */
package fr.m2m.bart.actions;

public class ActionSetFIRCenterFrequency extends ActionBaseSet<Double> {

    public ActionSetFIRCenterFrequency(double frequency) {
        super(frequency);
    }
}
