package com.evtavia.stars.utils;

/**
 * Events posted on the EventBus between screens.
 */
public final class MessageEvent {

    private MessageEvent() {
    }

    /**
     * The account recovery setup changed.
     */
    public static class RecoveryUpdateEvent {
    }

    /**
     * The user's profile picture changed.
     */
    public static class ProfilePicEvent {
    }
}
