/*
 * Event that carries the selected list, posted by SelectedFragment each time it renumbers its
 * picks.
 */
package util.video.picker;

import java.util.List;

import util.event.Event;

public class VideoListEvent extends Event {

    private List<PhotoAndVideo> videos;

    public VideoListEvent(List<PhotoAndVideo> videos) {
        this.videos = videos;
    }
}
