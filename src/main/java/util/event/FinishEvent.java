package util.event;

/**
 * Posted when the share screen is done; the merge screen closes on it.
 */
public class FinishEvent extends Event {
}
