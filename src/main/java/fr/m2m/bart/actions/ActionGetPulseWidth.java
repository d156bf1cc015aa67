/*
 * Read action whose Double result the system fills with the pulse width.
 */
package fr.m2m.bart.actions;

public class ActionGetPulseWidth extends ActionBaseGet<Double> {
}
