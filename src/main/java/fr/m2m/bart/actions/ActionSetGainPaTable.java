/*
 * Set action that carries the whole Pa gain table as boxed Floats.
 */
package fr.m2m.bart.actions;

public class ActionSetGainPaTable extends ActionBaseSet<Float[]> {

    public ActionSetGainPaTable(Float[] gains) {
        super(gains);
    }
}
