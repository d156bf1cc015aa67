/*
 * Read action whose result is the Pa gain table as boxed Floats.
 */
package fr.m2m.bart.actions;

public class ActionGetGainPaTable extends ActionBaseGet<Float[]> {
}
