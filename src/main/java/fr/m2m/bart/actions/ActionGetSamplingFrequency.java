/*
 * Read action whose Double result the system fills with the sampling frequency.
 */
package fr.m2m.bart.actions;

public class ActionGetSamplingFrequency extends ActionBaseGet<Double> {
}
