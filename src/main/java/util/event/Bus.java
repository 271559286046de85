/*
 * A static front over EventBus's process-wide default bus, so every register, unregister and post
 * reaches the same instance. Only subscribers registered when post runs receive the event.
 */
package util.event;

import de.greenrobot.event.EventBus;

/**
 * The app's event bus: EventBus's default bus. Subscribers take events in onEvent or
 * onEventMainThread methods named by the event's type.
 */
public final class Bus {

    private Bus() {
    }

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
