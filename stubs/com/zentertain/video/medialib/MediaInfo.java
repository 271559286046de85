package com.zentertain.video.medialib;

/**
 * Stand-in for the maker's media library (not served by any registry): what ffprobe tells of a
 * media file.
 */
public class MediaInfo {

    final double frameRate;
    final int width;
    final int height;
    /** Clockwise rotation for display, in degrees. */
    final int rotation;
    final long frameCount;
    /** Length in seconds. */
    final double duration;
    final boolean hasAudio;

    MediaInfo(double frameRate, int width, int height, int rotation, long frameCount,
              double duration, boolean hasAudio) {
        this.frameRate = frameRate;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.frameCount = frameCount;
        this.duration = duration;
        this.hasAudio = hasAudio;
    }

    /** The video's frame rate, rounded. */
    public int getFps() {
        return (int) Math.round(frameRate);
    }

    /** Length in milliseconds. */
    public long getDurationMs() {
        return Math.round(duration * 1000);
    }
}
