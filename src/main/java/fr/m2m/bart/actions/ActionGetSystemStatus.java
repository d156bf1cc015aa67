/*
 * Read action whose Boolean result holds the system status.
 */
package fr.m2m.bart.actions;

public class ActionGetSystemStatus extends ActionBaseGet<Boolean> {
}
