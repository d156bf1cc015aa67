package fr.m2m.bart.interfaces;

import fr.m2m.bart.actions.EnumActionErrCode;

/**
 * The acquisition system as the protocol server sees it: every action goes through it.
 */
public interface IProtocolServerEvents {

    /**
     * Carries the action out and fills its result, if it has one.
     */
    EnumActionErrCode processAction(IAction<?, ?> action);
}
