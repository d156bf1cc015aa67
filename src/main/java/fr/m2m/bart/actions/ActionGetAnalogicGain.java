/*
 * Read action whose Double result the system fills with the analogic gain.
 */
package fr.m2m.bart.actions;

public class ActionGetAnalogicGain extends ActionBaseGet<Double> {
}
