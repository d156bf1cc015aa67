/*
 * Read action whose Double result the system fills with the digitalizing length.
 */
package fr.m2m.bart.actions;

public class ActionGetDigitalizingLength extends ActionBaseGet<Double> {
}
