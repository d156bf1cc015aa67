/*
 * Set action that carries the pulse repetition frequency, boxed from a primitive double.
 */
package fr.m2m.bart.actions;

public class ActionSetPulseRepetitionFrequency extends ActionBaseSet<Double> {

    public ActionSetPulseRepetitionFrequency(double frequency) {
        super(frequency);
    }
}
