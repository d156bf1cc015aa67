/*
 * Read action whose Double result the system fills with the pulse repetition frequency.
 */
package fr.m2m.bart.actions;

public class ActionGetPulseRepetitionFrequency extends ActionBaseGet<Double> {
}
