package host;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Stand-in helper for the media stand-ins in stubs/: runs Debian's ffmpeg and ffprobe as
 * processes, as the maker's native media libraries would do the work on a device.
 */
public final class Ffmpeg {

    private Ffmpeg() {
    }

    /** Starts a command; what it writes to standard error goes to this process's. */
    public static Process start(String... command) throws IOException {
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    /** Runs a command to its end and returns its output; a non-zero exit throws. */
    public static String run(String... command) throws IOException {
        Process process = start(command);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        waitFor(process, command[0]);
        return output.toString("UTF-8");
    }

    public static void waitFor(Process process, String name) throws IOException {
        try {
            int exit = process.waitFor();
            if (exit != 0) {
                throw new IOException(name + " exited with " + exit);
            }
        } catch (InterruptedException e) {
            process.destroy();
            throw new IOException(name + " was interrupted", e);
        }
    }

    /** ffprobe's streams and format of a file, as JSON. */
    public static JSONObject probe(String path) throws IOException {
        try {
            return new JSONObject(run("ffprobe", "-v", "error", "-show_streams", "-show_format",
                    "-of", "json", path));
        } catch (JSONException e) {
            throw new IOException("ffprobe gave no JSON for " + path, e);
        }
    }

    /** ffmpeg's arguments behind the common ones: quiet but for errors, overwriting. */
    public static String[] ffmpeg(String... args) {
        String[] command = Arrays.copyOf(new String[] {"ffmpeg", "-v", "error", "-y"}, 4 + args.length);
        System.arraycopy(args, 0, command, 4, args.length);
        return command;
    }
}
