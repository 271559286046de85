package util.pickvideo;

import util.event.Event;

/**
 * Posted when a photo category is chosen; the picker logs it.
 */
public class SelectPhotoCategoryEvent extends Event {
}
