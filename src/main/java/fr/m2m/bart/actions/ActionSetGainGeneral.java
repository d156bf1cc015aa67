/*
 * Set action that carries the general gain, boxed from a primitive double.
 */
package fr.m2m.bart.actions;

public class ActionSetGainGeneral extends ActionBaseSet<Double> {

    public ActionSetGainGeneral(double gain) {
        super(gain);
    }
}
