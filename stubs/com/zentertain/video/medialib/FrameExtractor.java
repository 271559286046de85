package com.zentertain.video.medialib;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import host.Ffmpeg;

/**
 * Stand-in for the maker's media library (not served by any registry): decodes a video's frames
 * with Debian's ffmpeg and hands them to the callback, all before extract returns.
 */
public class FrameExtractor {

    private final String path;

    private OnFrameExtractingCallback callback;

    public FrameExtractor(String path) {
        this.path = path;
    }

    public void setCallback(OnFrameExtractingCallback callback) {
        this.callback = callback;
    }

    /** Delivers every frame. */
    public void extract() {
        extract(1);
    }

    /**
     * Delivers every step-th frame, as stored (not rotated), each shown for step source frames.
     */
    public void extract(int step) {
        try {
            MediaInfo info = new MediaApi().getMediaInfo(path);
            if (info == null || info.width == 0 || !(info.frameRate > 0)) {
                throw new IOException("no video stream in " + path);
            }
            long stepUs = Math.round(step * 1000000.0 / info.frameRate);
            Process process = Ffmpeg.start(Ffmpeg.ffmpeg("-noautorotate", "-i", path,
                    "-map", "0:v:0", "-vf", "select=not(mod(n\\," + step + "))",
                    "-fps_mode", "passthrough", "-f", "rawvideo", "-pix_fmt", "bgra", "-"));
            // bgra bytes read as little-endian ints are the ARGB colours that Bitmap takes.
            byte[] bytes = new byte[info.width * info.height * 4];
            int[] colors = new int[info.width * info.height];
            long delivered = 0;
            try (InputStream in = process.getInputStream()) {
                while (in.readNBytes(bytes, 0, bytes.length) == bytes.length) {
                    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(colors);
                    Bitmap frame = Bitmap.createBitmap(colors, info.width, info.height,
                            Bitmap.Config.ARGB_8888);
                    callback.onFrameExtracting(delivered, frame, delivered * step, stepUs,
                            info.rotation, info.frameCount);
                    delivered++;
                }
            }
            Ffmpeg.waitFor(process, "ffmpeg");
            callback.onFrameExtractingCompleted();
        } catch (Exception e) {
            callback.onFrameExtractingError(e);
        }
    }

    public interface OnFrameExtractingCallback {
        void onFrameExtracting(long currentFrame, Bitmap frame, long time, long step,
                               int orientation, long frameCount);

        void onFrameExtractingError(Exception ex);

        void onFrameExtractingCompleted();
    }
}
