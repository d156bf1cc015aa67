/*
 * Read action whose Double result the system fills with the digitalizing delay.
 */
package fr.m2m.bart.actions;

public class ActionGetDigitalizingDelay extends ActionBaseGet<Double> {
}
