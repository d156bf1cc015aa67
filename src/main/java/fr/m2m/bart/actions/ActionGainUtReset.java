/*
 * Result-free action with no parameter; only its class requests a Ut gain reset.
 */
package fr.m2m.bart.actions;

public class ActionGainUtReset extends ActionBaseVoid {
}
