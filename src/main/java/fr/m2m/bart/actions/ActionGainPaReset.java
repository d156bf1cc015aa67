/*
 * Result-free action with no parameter; only its class requests a Pa gain reset.
 */
package fr.m2m.bart.actions;

public class ActionGainPaReset extends ActionBaseVoid {
}
