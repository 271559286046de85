package util.video.picker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.android.controller.ContentProviderController;

import java.io.File;
import java.util.function.BooleanSupplier;

import host.MediaStoreProvider;

/** Runs the main looper for the app under Robolectric while its background work finishes. */
final class Host {

    private Host() {
    }

    static void registerMediaStore(File folder) {
        ContentProviderController.of(new MediaStoreProvider(folder)).create("media");
    }

    /** Runs the main looper until done holds, for at most the given seconds; true if it held. */
    static boolean runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
