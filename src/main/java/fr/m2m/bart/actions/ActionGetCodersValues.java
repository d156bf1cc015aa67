/*
 * Read action whose Integer array result holds the values of the coders.
 */
package fr.m2m.bart.actions;

public class ActionGetCodersValues extends ActionBaseGet<Integer[]> {
}
