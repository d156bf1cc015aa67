/*
 * Result-free action with no parameter; only its class requests a test stop.
 */
package fr.m2m.bart.actions;

public class ActionStopTest extends ActionBaseVoid {
}
