/*
 * Event that carries one PhotoAndVideo; SelectedFragment responds by copying its thumbnail path
 * onto selected items with the same path.
 */
package util.video.picker;

import util.event.Event;

public class DeleteEvent extends Event {

    private PhotoAndVideo video;

    public DeleteEvent(PhotoAndVideo video) {
        this.video = video;
    }

    public PhotoAndVideo getVideo() {
        return video;
    }
}
