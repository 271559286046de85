/*
 * Event that carries one PhotoAndVideo; SelectedFragment responds by marking the item selected and
 * appending it.
 */
package util.video.picker;

import util.event.Event;

public class SelectEvent extends Event {

    private PhotoAndVideo video;

    public SelectEvent(PhotoAndVideo video) {
        this.video = video;
    }

    public PhotoAndVideo getVideo() {
        return video;
    }
}
