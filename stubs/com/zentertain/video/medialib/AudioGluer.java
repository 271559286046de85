package com.zentertain.video.medialib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import host.Ffmpeg;

/**
 * Stand-in for the maker's media library (not served by any registry): glues the audio of
 * several files into one AAC track with Debian's ffmpeg.
 */
public class AudioGluer {

    /**
     * Writes to out the audio of each input in turn, converted to one format; an input without
     * an audio track gives silence of its length.
     */
    public void convertAndGlue(String out, String[] inputs) throws IOException {
        MediaApi mediaApi = new MediaApi();
        List<String> command = new ArrayList<>(List.of(Ffmpeg.ffmpeg()));
        StringBuilder filter = new StringBuilder();
        StringBuilder parts = new StringBuilder();
        int files = 0;
        for (int i = 0; i < inputs.length; i++) {
            MediaInfo info = mediaApi.getMediaInfo(inputs[i]);
            if (info == null) {
                throw new IOException("cannot read " + inputs[i]);
            }
            if (info.hasAudio) {
                command.add("-i");
                command.add(inputs[i]);
                filter.append('[').append(files++).append(":a:0]aresample=44100,");
            } else {
                filter.append("anullsrc=r=44100,atrim=duration=").append(info.duration).append(',');
            }
            filter.append("aformat=sample_fmts=fltp:channel_layouts=stereo[a").append(i).append("];");
            parts.append("[a").append(i).append(']');
        }
        filter.append(parts).append("concat=n=").append(inputs.length).append(":v=0:a=1[out]");
        command.addAll(List.of("-filter_complex", filter.toString(), "-map", "[out]",
                "-c:a", "aac", "-f", "mp4", out));
        Ffmpeg.run(command.toArray(new String[0]));
    }
}
