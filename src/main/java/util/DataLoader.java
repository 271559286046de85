/*
 * A subclass supplies load(); startLoading tells the optional Callback that loading started before
 * calling it, and the subclass reports back later through onDataLoaded and finishLoading. While no
 * callback is set, every report is skipped.
 */
package util;

import java.util.List;

/**
 * Loads a list of items and reports start, stop and the loaded data to its callback.
 */
public abstract class DataLoader<T> {

    private Callback callback;

    private List<T> data;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void startLoading() {
        if (callback != null) {
            callback.onLoadStarted(this);
        }
        load();
    }

    protected abstract void load();

    protected void finishLoading() {
        if (callback != null) {
            callback.onLoadStopped(this);
        }
    }

    protected void onDataLoaded(List<T> data) {
        // The list is stored before onLoadFinished runs, so the callback can read it through
        // getData. Until the first call, getData gives null.
        this.data = data;
        if (callback != null) {
            callback.onLoadFinished(this);
        }
    }

    public List<T> getData() {
        return data;
    }

    public interface Callback {
        void onLoadStarted(DataLoader loader);

        void onLoadStopped(DataLoader loader);

        void onLoadFinished(DataLoader loader);
    }
}
