/*
 * Sends registration and posting through one lazily obtained EventBus. This is
 * EventBus.getDefault() unless tests install another through CallFromTestsOnly. get is
 * synchronized, so the lazy assignment happens once after each reset.
 */
package com.assaabloy.stg.cliq.android.common.util;

import org.greenrobot.eventbus.EventBus;

public final class EventBusProvider {

    private static EventBus eventBus;

    private EventBusProvider() { /* Utility */ }

    public static synchronized EventBus get() {
        if (eventBus == null) {
            eventBus = EventBus.getDefault();
        }
        return eventBus;
    }

    public static void register(Object subscriber) {
        EventBusProvider.get().register(subscriber);
    }

    /**
     * EventBus.register rejects a subscriber that is already registered, so callers that may
     * register twice use this variant; unregisterIfRegistered mirrors it.
     */
    public static void registerIfNotRegistered(Object subscriber) {
        final EventBus eventBus = EventBusProvider.get();
        if (!eventBus.isRegistered(subscriber)) {
            eventBus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBusProvider.get().unregister(subscriber);
    }

    public static void unregisterIfRegistered(Object subscriber) {
        final EventBus eventBus = EventBusProvider.get();
        if (eventBus.isRegistered(subscriber)) {
            eventBus.unregister(subscriber);
        }
    }

    public static void post(Object event) {
        EventBusProvider.get().post(event);
    }

    public final static class CallFromTestsOnly {
        private CallFromTestsOnly() { /* Utility */ }

        public static EventBus getEventBus() {
            return eventBus;
        }

        public static void setEventBus(EventBus eventBus) {
            EventBusProvider.eventBus = eventBus;
        }

        /**
         * The next get() falls back to EventBus.getDefault().
         */
        public static void resetEventBus() {
            eventBus = null;
        }
    }
}
