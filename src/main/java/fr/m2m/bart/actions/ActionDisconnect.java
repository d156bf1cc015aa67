/*
 * Result-free action with no parameter; only its class marks disconnection.
 */
package fr.m2m.bart.actions;

public class ActionDisconnect extends ActionBaseVoid {
}
