package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zentertain.video.medialib.MediaApi;
import com.zentertain.video.medialib.MediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Android's media store provider (authority "media"), which the host owns and
 * Robolectric lacks. It lists a folder's videos (.mp4) and photos (.jpg, .png) and keeps the
 * rows inserted into it. Tests and the start runner register it; the app's manifest must not.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_TAKEN, MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.DISPLAY_NAME};

    private final File folder;
    private final List<ContentValues> videos = new ArrayList<>();
    private final List<ContentValues> images = new ArrayList<>();

    /** Lists the media in folder; null lists none. */
    public MediaStoreProvider(File folder) {
        this.folder = folder;
    }

    @Override
    public boolean onCreate() {
        File[] files = folder == null ? null : folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName().toLowerCase(Locale.US);
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, files[i].getAbsolutePath());
            row.put(MediaStore.MediaColumns.DATE_ADDED, files[i].lastModified() / 1000);
            row.put(MediaStore.Video.Media.DATE_TAKEN, files[i].lastModified());
            if (name.endsWith(".mp4")) {
                MediaInfo info = new MediaApi().getMediaInfo(files[i].getPath());
                row.put(MediaStore.Video.Media.DURATION, info == null ? 0 : info.getDurationMs());
                row.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                add(videos, row);
            } else if (name.endsWith(".jpg") || name.endsWith(".png")) {
                row.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".png") ? "image/png" : "image/jpeg");
                add(images, row);
            }
        }
        return true;
    }

    private static long add(List<ContentValues> rows, ContentValues row) {
        row.put(MediaStore.MediaColumns._ID, rows.size() + 1);
        rows.add(row);
        return rows.size();
    }

    private List<ContentValues> table(Uri uri) {
        return uri.getPathSegments().contains("video") ? videos : images;
    }

    /** Rows in the order that sortOrder ("column" or "column DESC") asks. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Projection, selection and selectionArgs are ignored, so all rows come back with every
        // column, unlike Android's media provider, which filters and projects them.
        List<ContentValues> rows = new ArrayList<>(table(uri));
        if (sortOrder != null) {
            String[] sort = sortOrder.trim().split("\\s+");
            Comparator<ContentValues> order = Comparator.comparing(row -> row.getAsLong(sort[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(sort.length > 1 && sort[1].equalsIgnoreCase("DESC") ? order.reversed() : order);
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (ContentValues row : rows) {
            Object[] values = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                values[i] = row.get(COLUMNS[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, add(table(uri), new ContentValues(values)));
    }

    @Override
    public String getType(Uri uri) {
        // Null here; Android's media provider gives its URIs' MIME types.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and returns 0; Android's media provider deletes the matching rows and
        // returns their count.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates nothing and returns 0, unlike Android's media provider.
        return 0;
    }
}
