/*
 * Read action whose Integer result is the active reception channel.
 */
package fr.m2m.bart.actions;

public class ActionGetReceptionChannelActive extends ActionBaseGet<Integer> {
}
