/*
 * Read action whose Double result the system fills with the voltage.
 */
package fr.m2m.bart.actions;

public class ActionGetVoltage extends ActionBaseGet<Double> {
}
