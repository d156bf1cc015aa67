/*
 * Read action whose Double result the system fills with the general gain.
 */
package fr.m2m.bart.actions;

public class ActionGetGainGeneral extends ActionBaseGet<Double> {
}
