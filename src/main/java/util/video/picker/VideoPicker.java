/*
 * Runs a PhotoAndVideoLoader and passes its finished list of videos and photos to the listener.
 * Start and stop notifications are ignored.
 */
package util.video.picker;

import android.content.Context;

import java.util.List;

import util.DataLoader;

public class VideoPicker implements DataLoader.Callback {

    private OnVideosLoadedListener listener;

    private PhotoAndVideoLoader loader;

    public VideoPicker(Context context, OnVideosLoadedListener listener) {
        this.listener = listener;
        this.loader = new PhotoAndVideoLoader(context);
        // The picker registers itself as the loader's callback, so start must be called after
        // construction to receive results.
        loader.setCallback(this);
    }

    public void start() {
        loader.startLoading();
    }

    @Override
    public void onLoadStarted(DataLoader loader) {}

    @Override
    public void onLoadStopped(DataLoader loader) {}

    @Override
    public void onLoadFinished(DataLoader loader) {
        // Reads the data from the loader passed in rather than from the field.
        listener.onVideosLoaded(loader.getData());
    }

    public interface OnVideosLoadedListener {
        void onVideosLoaded(List<PhotoAndVideo> videos);
    }
}
