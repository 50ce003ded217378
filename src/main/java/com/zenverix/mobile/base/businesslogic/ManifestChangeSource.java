package com.zenverix.mobile.base.businesslogic;

/**
 * Source associated for a change event
 */
public enum ManifestChangeSource
{
    /** Change originated from the server */
    Server,
    /** Change originated from the user */
    User,
    /** Change originated from an external messaging source */
    External,
    /** Changing from within the internal RouteStateMachine, not external events */
    StateMachine
}
