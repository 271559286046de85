package com.zenjoy.common.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import host.Ffmpeg;

/**
 * Stand-in for the maker's media library (not served by any registry): encodes drawn frames
 * into an H.264 MP4 without audio through Debian's ffmpeg. Frames go out at a constant 30 fps;
 * each is repeated for as many of those as its display time covers.
 */
public class VideoEncoder {

    private static final int FPS = 30;

    private final Bitmap frame;
    private final int[] pixels;
    private final ByteBuffer bytes;
    private final Process process;
    private final OutputStream stream;
    private long shownUs;
    private long framesWritten;

    public VideoEncoder(File out, int width, int height, int bitRate, int iFrameInterval)
            throws IOException {
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixels = new int[width * height];
        bytes = ByteBuffer.allocate(pixels.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        process = Ffmpeg.start(Ffmpeg.ffmpeg("-f", "rawvideo", "-pix_fmt", "bgra",
                "-s", width + "x" + height, "-framerate", String.valueOf(FPS), "-i", "-",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-b:v", String.valueOf(bitRate),
                "-g", String.valueOf(iFrameInterval * FPS), "-f", "mp4", out.getPath()));
        stream = process.getOutputStream();
    }

    /** A canvas over the next frame. */
    public Canvas beginFrame() {
        return new Canvas(frame);
    }

    /** Takes what was drawn on the canvas as the next frame. */
    public void endFrame(Canvas canvas) {
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        bytes.clear();
        bytes.asIntBuffer().put(pixels);
    }

    /** Appends the frame shown for us microseconds; -1 ends the stream and completes the file. */
    public void encodeFrame(int us) {
        try {
            if (us < 0) {
                stream.close();
                Ffmpeg.waitFor(process, "ffmpeg");
                return;
            }
            shownUs += us;
            for (long until = Math.round(shownUs * FPS / 1e6); framesWritten < until; framesWritten++) {
                stream.write(bytes.array());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void release() {
        process.destroy();
        frame.recycle();
    }
}
