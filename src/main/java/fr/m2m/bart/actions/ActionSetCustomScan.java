/*
 * Set action that carries a scan: a list of shots, each a list of sets of channel indexes.
 */
package fr.m2m.bart.actions;

import java.util.List;
import java.util.Set;

public class ActionSetCustomScan extends ActionBaseSet<List<List<Set<Integer>>>> {

    public ActionSetCustomScan(List<List<Set<Integer>>> shots) {
        super(shots);
    }
}
