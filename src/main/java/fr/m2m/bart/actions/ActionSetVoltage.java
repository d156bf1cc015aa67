/*
 * Set action that carries the voltage, boxed from a primitive double.
 */
package fr.m2m.bart.actions;

public class ActionSetVoltage extends ActionBaseSet<Double> {

    public ActionSetVoltage(double voltage) {
        super(voltage);
    }
}
