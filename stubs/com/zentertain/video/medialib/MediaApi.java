package com.zentertain.video.medialib;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

import host.Ffmpeg;

/**
 * Stand-in for the maker's media library (not served by any registry): reads media information
 * and muxes streams with Debian's ffprobe and ffmpeg.
 */
public class MediaApi {

    /** The file's media information, or null when it can't be read. */
    public MediaInfo getMediaInfo(String path) {
        try {
            JSONObject probe = Ffmpeg.probe(path);
            JSONArray streams = probe.optJSONArray("streams");
            JSONObject video = null;
            boolean hasAudio = false;
            for (int i = 0; streams != null && i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                if ("video".equals(stream.optString("codec_type")) && video == null) {
                    video = stream;
                } else if ("audio".equals(stream.optString("codec_type"))) {
                    hasAudio = true;
                }
            }
            double duration = probe.getJSONObject("format").optDouble("duration", 0);
            if (video == null) {
                return new MediaInfo(0, 0, 0, 0, 0, duration, hasAudio);
            }
            double frameRate = rate(video.optString("avg_frame_rate"));
            if (!(frameRate > 0)) {
                frameRate = rate(video.optString("r_frame_rate"));
            }
            long frameCount = video.optLong("nb_frames", Math.round(duration * frameRate));
            int rotation = 0;
            JSONArray sideData = video.optJSONArray("side_data_list");
            for (int i = 0; sideData != null && i < sideData.length(); i++) {
                rotation += sideData.getJSONObject(i).optInt("rotation", 0);
            }
            return new MediaInfo(frameRate, video.getInt("width"), video.getInt("height"),
                    ((rotation % 360) + 360) % 360, frameCount, duration, hasAudio);
        } catch (Exception e) {
            Log.w("MediaApi", "no media info for " + path + ": " + e.getMessage());
            return null;
        }
    }

    /** Writes out with the video stream of video and the audio stream of audio. */
    public void mergeVideoEx(String video, String audio, String out, int flags) throws IOException {
        Ffmpeg.run(Ffmpeg.ffmpeg("-i", video, "-i", audio, "-map", "0:v:0", "-map", "1:a:0",
                "-c", "copy", out));
    }

    private static double rate(String fraction) {
        String[] parts = fraction.split("/");
        try {
            double rate = Double.parseDouble(parts[0]);
            return parts.length > 1 ? rate / Double.parseDouble(parts[1]) : rate;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
