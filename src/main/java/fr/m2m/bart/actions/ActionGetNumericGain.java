/*
 * Read action whose Double result the system fills with the numeric gain.
 */
package fr.m2m.bart.actions;

public class ActionGetNumericGain extends ActionBaseGet<Double> {
}
