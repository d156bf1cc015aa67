/*
 * Result-free action with no parameter; only its class requests a test start.
 */
package fr.m2m.bart.actions;

public class ActionStartTest extends ActionBaseVoid {
}
