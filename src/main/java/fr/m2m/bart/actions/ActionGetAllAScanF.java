/*
 * Read of the whole system whose result is one float array per row.
 */
package fr.m2m.bart.actions;

public class ActionGetAllAScanF extends ActionBaseGet<float[][]> {
}
