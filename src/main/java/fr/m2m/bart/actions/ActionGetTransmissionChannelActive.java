/*
 * Read action whose Integer result is the active transmission channel.
 */
package fr.m2m.bart.actions;

public class ActionGetTransmissionChannelActive extends ActionBaseGet<Integer> {
}
