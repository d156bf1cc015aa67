/*
 * Read action whose Boolean result holds the state of the system connection.
 */
package fr.m2m.bart.actions;

public class ActionGetSystemConnection extends ActionBaseGet<Boolean> {
}
