/*
 * Sets up what the picker tests need around the app: registerMediaStore installs a
 * MediaStoreProvider over a folder, make produces real media files by running ffmpeg, and runUntil
 * drives the main looper while background work runs. The tests register the store before building
 * an activity.
 */
package util.video.picker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.android.controller.ContentProviderController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Ffmpeg;
import host.MediaStoreProvider;

/** The app's surroundings under Robolectric: media files, the media store, the main looper. */
final class Host {

    private Host() {
    }

    static void registerMediaStore(File folder) {
        ContentProviderController.of(new MediaStoreProvider(folder)).create("media");
    }

    /** Writes file with ffmpeg's arguments before it, and dates it modified (ms). */
    static File make(File file, long modified, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Ffmpeg.ffmpeg(args)));
        command.add(file.getPath());
        Ffmpeg.run(command.toArray(new String[0]));
        // The date is set after ffmpeg has written the file, since the write would set it to now.
        // The tests' newest-first expectations rest on these dates.
        file.setLastModified(modified);
        return file;
    }

    /** Runs the main looper, its clock advancing, until done holds or the seconds pass. */
    static boolean runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // idleFor advances the looper's clock 20 ms and runs due tasks, while the real sleep
            // below gives background threads time. The condition is checked after each idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
