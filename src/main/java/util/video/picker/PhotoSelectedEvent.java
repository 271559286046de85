/*
 * Bus event carrying the photo or video that the picker's tap has just deselected.
 */
package util.video.picker;

import util.event.Event;

/**
 * 照片取消选择事件。
 */
public class PhotoSelectedEvent extends Event {

    private PhotoAndVideo photo;
    public PhotoSelectedEvent (PhotoAndVideo photo){
        this.photo = photo;
    }

    public PhotoAndVideo getPhoto() {
        return photo;
    }
}
