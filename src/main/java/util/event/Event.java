/*
 * Handlers are picked by the posted subclass's type, so each subclass reaches its own subscribers.
 */
package util.event;

/**
 * An event on the app's bus; {@link #post()} hands it to {@link Bus}.
 */
public class Event {

    public void post() {
        Bus.post(this);
    }
}
