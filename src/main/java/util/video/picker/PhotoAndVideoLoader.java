/*
 * Queries the device media store on a background task and builds one list: videos first, newest
 * taken first, then photos, newest added first. Each entry is kept only if its file and parent
 * folder exist on disk. The list is handed back on the main thread through the inherited
 * DataLoader hooks.
 */
package util.video.picker;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.DataLoader;

public class PhotoAndVideoLoader extends DataLoader<PhotoAndVideo> {

    private Context context;

    /**
     * Set on the first load and never cleared, so later load calls do nothing and the query runs
     * at most once per loader.
     */
    private LoadTask task;

    public PhotoAndVideoLoader(Context context) {
        this.context = context;
    }

    @Override
    protected void load() {
        if (task == null) {
            task = new LoadTask();
            task.execute(0);
        }
    }

    /**
     * Two separate queries are appended, not merged, so a photo never comes before any video
     * regardless of dates.
     */
    public static ArrayList<PhotoAndVideo> queryMedia(Context context) {

        ArrayList<PhotoAndVideo> medias = new ArrayList<>();

        Cursor videos = null;
        try {
            videos = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
            if (videos != null) {
                while (videos.moveToNext()) {
                    // 过滤的文件路径
                    String path = videos.getString(videos.getColumnIndex(MediaStore.Video.Media.DATA));
                    // Rows with no path, a missing file or a missing parent folder are skipped, so
                    // stale media store entries never reach the list.
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }
                    File file = new File(path);
                    if (!file.exists()) {
                        continue;
                    }
                    File parentFile = file.getParentFile();
                    if (parentFile == null || !parentFile.exists()) {
                        continue;
                    }

                    PhotoAndVideo video = new PhotoAndVideo().setPath(path);
                    // Duration comes from the media store column as an int.
                    video.setDuration(videos.getInt(videos.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                    video.setType("VIDEO");
                    medias.add(video);
                }
                videos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (videos != null) {
                videos.close();
            }
        }

        Cursor photos = null;

        try {
            photos = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            // If the photo query returns no cursor, the caller still gets the videos collected so
            // far.
            if (photos == null) {
                return medias;
            }
            // Inside this do-while, continue jumps to the moveToNext condition, so skipped rows
            // still advance the cursor.
            if (photos.moveToFirst()) {
                do {
                    // 过滤的文件路径
                    String path = photos.getString(photos.getColumnIndex(MediaStore.Images.Media.DATA));
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }

                    File file = new File(path);
                    if (!file.exists()) {
                        continue;
                    }

                    File parentFile = file.getParentFile();
                    if(parentFile == null || !parentFile.exists()) {
                        continue;
                    }

                    PhotoAndVideo photo = new PhotoAndVideo().setPath(path);
                    photo.setDuration(0);
                    photo.setType("PHOTO");
                    medias.add(photo);
                } while (photos.moveToNext());
            }
        } catch (Exception e) {
            // On a failure the partial list is returned, holding all videos plus any photos added
            // before the error.
            e.printStackTrace();
            return medias;
        } finally {
            if (photos != null) {
                photos.close();
            }
        }
        return medias;
    }

    /**
     * The Integer parameter passed to execute is not read; the query depends only on the context.
     */
    class LoadTask extends AsyncTask<Integer,Void,List<PhotoAndVideo>> {

        @Override
        protected List<PhotoAndVideo> doInBackground(Integer... params) {

            return queryInBackground(params);
        }

        protected List<PhotoAndVideo> queryInBackground(Integer... params) {
            return queryMedia(context);
        }

        @Override
        protected void onPostExecute(List<PhotoAndVideo> result) {
            deliverResult(result);
        }

        /**
         * Clears the loading state through finishLoading before passing the list to onDataLoaded.
         */
        protected void deliverResult(List<PhotoAndVideo> results) {
            super.onPostExecute(results);
            finishLoading();
            onDataLoaded(results);
        }
    }
}
