/*
 * Carries one picked media item: its path, an optional thumbnail path, a selection flag and index,
 * a type string and a duration. It can be passed between components as a Parcelable. writeToParcel
 * and the Parcel constructor must handle the fields in the same order.
 */
package util.video.picker;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoAndVideo implements Parcelable {
    private String path;
    private String thumbnailPath;
    private boolean selected = false;
    /**
     * -1 until setIndex assigns a position.
     */
    private int index = -1;
    /**
     * Compared against "VIDEO" here and "PHOTO" in the merge code.
     */
    private String type;
    private long duration;


    public PhotoAndVideo() {
    }

    public String getPath() {
        return path;
    }

    public PhotoAndVideo setPath(String path) {
        this.path = path;
        return this;
    }

    public boolean isSelected() {
        return selected;
    }

    public PhotoAndVideo setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public PhotoAndVideo setIndex(int index) {
        this.index = index;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PhotoAndVideo> CREATOR = new Parcelable.Creator<PhotoAndVideo>() {
        public PhotoAndVideo createFromParcel(Parcel in) {
            return new PhotoAndVideo(in);
        }

        public PhotoAndVideo[] newArray(int size) {
            return new PhotoAndVideo[size];
        }
    };

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(path);
        // A null thumbnail is written as an empty string, so a parceled copy never has null.
        // Callers test it with TextUtils.isEmpty, which treats both the same.
        out.writeString(thumbnailPath == null ? "" : thumbnailPath);
        out.writeByte((byte) (selected ? 1 : 0));
        out.writeInt(index);
        out.writeString(type);
        out.writeLong(duration);
    }

    /**
     * Reads back in exactly the order writeToParcel wrote.
     */
    protected PhotoAndVideo(Parcel in) {
        path = in.readString();
        thumbnailPath = in.readString();
        selected = in.readByte() != 0;
        index = in.readInt();
        type = in.readString();
        duration = in.readLong();
    }

    public boolean isVideo(){
        // Exact string match; a null type throws NullPointerException.
        return type.equals("VIDEO");
    }
}
