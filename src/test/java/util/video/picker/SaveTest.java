/*
 * Runs the whole save path under Robolectric with real encoding. Each test makes media files in
 * its own folder. openAndSelect registers the store, builds the merge screen and taps every cell
 * in grid order, and save presses Save and waits for the share screen's intent. The written MP4 is
 * then checked through Ffmpeg.probe's JSON and by decoding its first frame. Every activity built
 * along the way is collected so that close destroys it.
 */
package util.video.picker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.zenjoy.video.square.TrimActivity;
import com.zenjoy.videoeditor.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Ffmpeg;
import util.video.VideoShareActivity;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    /**
     * A fresh folder per test, so each test decides exactly which files the grid lists.
     */
    @Rule
    public final TemporaryFolder media = new TemporaryFolder();

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private MergeActivity activity;
    private GridView grid;

    @After
    public void close() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    /** A 30 fps 320×240 video with a tone, made oldest so that it is listed after the others. */
    private void tonedVideo(double seconds) throws Exception {
        Host.make(media.newFile("tone.mp4"), 1_600_000_000_000L, "-f", "lavfi", "-i",
                "testsrc=s=320x240:r=30:d=" + seconds, "-f", "lavfi", "-i", "sine=d=" + seconds,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
    }

    /** A white 1 s 60 fps 320×240 video stored with a 90° rotation, no audio. */
    private void rotatedVideo() throws Exception {
        // The 1 s, 60 fps source is a separate file dated 0. The counts passed to openAndSelect
        // assume the grid does not list plain.mkv.
        File plain = Host.make(new File(media.getRoot(), "plain.mkv"), 0, "-f", "lavfi", "-i",
                "color=c=white:s=320x240:r=60:d=1", "-c:v", "libx264", "-pix_fmt", "yuv420p");
        // -c copy remuxes without re-encoding, so the pixels stay 320×240 landscape and only the
        // stream's rotate tag asks for 90°.
        Host.make(new File(media.getRoot(), "rotated.mp4"), 1_700_000_000_000L, "-i", plain.getPath(),
                "-c", "copy", "-metadata:s:v:0", "rotate=90");
    }

    private void openAndSelect(int count) throws Exception {
        Host.registerMediaStore(media.getRoot());
        ActivityController<MergeActivity> controller = Robolectric.buildActivity(MergeActivity.class).setup();
        controllers.add(controller);
        activity = controller.get();
        grid = activity.findViewById(R.id.grid);
        assertTrue(Host.runUntil(() -> grid.getChildCount() == count, 20));
        // Cells are clicked in grid order, so the selection order is the grid's: videos newest
        // first, then images.
        for (int i = 0; i < count; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
        }
    }

    private static List<String> saved() {
        String[] names = new File(MergeActivity.OUTPUT_DIR).list();
        // list() gives null while the output folder doesn't exist yet, which counts as nothing
        // saved.
        return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
    }

    /** Presses Save and returns the share screen's intent once it is started. */
    private Intent save() throws Exception {
        activity.findViewById(R.id.save_button).performClick();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent. The 120 s limit covers real
        // ffmpeg encoding, and each started intent can be read only once.
        assertTrue(Host.runUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 120));
        return next[0];
    }

    private static JSONObject stream(JSONObject probe, String type) throws Exception {
        JSONArray streams = probe.getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            if (type.equals(streams.getJSONObject(i).getString("codec_type"))) {
                return streams.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + type + " stream");
    }

    @Test
    public void saveRendersPhotoAndVideosIntoOneSquareMp4WithAudioAndOpensShare() throws Exception {
        Host.make(media.newFile("photo.png"), 1_600_000_000_000L, "-f", "lavfi", "-i", "testsrc=s=320x240", "-frames:v", "1");
        tonedVideo(2);
        rotatedVideo();
        openAndSelect(3);
        List<String> before = saved();

        Intent share = save();

        List<String> added = saved();
        // Diffing the listings finds the new file whatever its name, and exactly one file may
        // appear.
        added.removeAll(before);
        assertEquals(1, added.size());
        String path = new File(MergeActivity.OUTPUT_DIR, added.get(0)).getPath();
        assertEquals(VideoShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(path, share.getStringExtra("path"));
        JSONObject probe = Ffmpeg.probe(path);
        JSONObject video = stream(probe, "video");
        assertEquals("h264", video.getString("codec_name"));
        assertEquals(480, video.getInt("width"));
        assertEquals(480, video.getInt("height"));
        assertEquals("aac", stream(probe, "audio").getString("codec_name"));
        // Selection follows grid order: rotated.mp4 (1 s, newest), then tone.mp4 (2 s), then the
        // photo, which is expected to fill 1 s. That gives 4 s, within 0.3.
        assertEquals(1 + 2 + 1, probe.getJSONObject("format").getDouble("duration"), 0.3);
        assertEquals(100, ((DonutProgress) activity.findViewById(R.id.editor_save_progress)).getProgress());
        // The saved file must also be listed in the store's video table, matched on the DATA
        // column.
        try (Cursor videos = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            boolean listed = false;
            while (videos.moveToNext()) {
                listed |= path.equals(videos.getString(videos.getColumnIndex(MediaStore.Video.Media.DATA)));
            }
            assertTrue(listed);
        }
    }

    @Test
    public void rotatedHighRateClipKeepsItsLengthAndStandsUprightOnTheSquare() throws Exception {
        rotatedVideo();
        openAndSelect(1);
        String path = save().getStringExtra("path");

        // The 60 fps source must still last 1 s, within 0.2, in the encoded output.
        assertEquals(1, Ffmpeg.probe(path).getJSONObject("format").getDouble("duration"), 0.2);
        Bitmap square = firstFrame(path);
        // Upright the clip is 240×320, so fitted it is 360×480 between black bands 60 wide.
        assertArrayEquals(new boolean[] {true, false, false, true}, new boolean[] {
                dark(square, 20, 240), dark(square, 240, 10), dark(square, 240, 470), dark(square, 460, 240)});
    }

    private Bitmap firstFrame(String video) throws Exception {
        File frame = new File(media.getRoot(), "frame.png");
        // ffmpeg writes the first frame to a PNG, since BitmapFactory can't read the MP4 directly.
        Ffmpeg.run(Ffmpeg.ffmpeg("-i", video, "-frames:v", "1", frame.getPath()));
        return BitmapFactory.decodeFile(frame.getPath());
    }

    private static boolean dark(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        // Sums the red, green and blue bytes. A total under 60 of the possible 765 counts as dark,
        // which leaves room for encoding noise near black.
        return ((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF) < 60;
    }

    @Test
    public void saveWithNothingSelectedShowsToastAndWritesNothing() throws Exception {
        openAndSelect(0);
        List<String> before = saved();
        activity.findViewById(R.id.save_button).performClick();
        // There is nothing to wait for, so this idles the full second to let any save work run
        // before the checks.
        Host.runUntil(() -> false, 1);
        assertEquals("please select more than one video", ShadowToast.getTextOfLatestToast());
        assertEquals(before, saved());
    }

    @Test
    public void saveOfUndecodableFileShowsSaveError() throws Exception {
        // The file is named as a JPEG but holds text, so it is listed as an image yet can't be
        // decoded when saved.
        try (FileOutputStream out = new FileOutputStream(media.newFile("broken.jpg"))) {
            out.write("not an image".getBytes());
        }
        openAndSelect(1);
        activity.findViewById(R.id.save_button).performClick();
        String error = activity.getString(R.string.save_error);
        // Allows up to 60 s for the error toast, since the failure comes from the save work rather
        // than from the click itself.
        assertTrue(Host.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 60));
    }

    @Test
    public void shareScreenSendsTheVideoAndDoneClosesItAndTheMergeScreen() throws Exception {
        openAndSelect(0);
        // This file is never created; the share screen only shows the path and builds a content
        // Uri from it.
        File video = new File(Environment.getExternalStorageDirectory(), "VideoEditor/shared.mp4");
        VideoShareActivity.start(activity, video.getPath());
        // Robolectric records the started intent without launching it, so the share screen is
        // built from that intent here.
        ActivityController<VideoShareActivity> controller =
                Robolectric.buildActivity(VideoShareActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        controllers.add(controller);
        VideoShareActivity shareScreen = controller.get();
        assertEquals(video.getPath(), ((TextView) shareScreen.findViewById(R.id.share_video_path)).getText().toString());

        shareScreen.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(shareScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());

        shareScreen.findViewById(R.id.done_button).performClick();
        assertTrue(shareScreen.isFinishing());
        // The merge screen finishes too, reached through the FinishEvent that Done posts on the
        // bus.
        assertTrue(activity.isFinishing());
    }

    private TrimActivity openTrimOfFirstStripEntry() throws InterruptedException {
        RecyclerView strip = activity.findViewById(com.zenjoy.music.R.id.selected);
        assertTrue(Host.runUntil(() -> strip.getChildCount() > 0, 2));
        strip.getChildAt(0).findViewById(R.id.edit_photo).performClick();
        ActivityController<TrimActivity> controller =
                Robolectric.buildActivity(TrimActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        controllers.add(controller);
        return controller.get();
    }

    private static void trim(TrimActivity trim, String start, String end) {
        // Finds the trim screen's controls by position: the content root's first child holds the
        // start field, the end field and then the button, so a change to that layout breaks this
        // helper.
        ViewGroup fields = (ViewGroup) ((ViewGroup) trim.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText(start);
        ((EditText) fields.getChildAt(1)).setText(end);
        fields.getChildAt(2).performClick();
    }

    private PhotoAndVideo firstStripEntry() {
        return ((SelectedFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.selected_container)).getVideos().get(0);
    }

    @Test
    public void trimCutsTheRangeFittedInTheSquareIntoTheStripEntry() throws Exception {
        tonedVideo(4);
        openAndSelect(1);
        TrimActivity trim = openTrimOfFirstStripEntry();

        trim(trim, "1", "3");

        assertTrue(trim.isFinishing());
        // The trimmed clip is read from the entry's thumbnail path. A range of 1 to 3 gives 2 s,
        // within 0.2, and 320×240 scaled to the square's 480 width gives 480×360.
        JSONObject probe = Ffmpeg.probe(firstStripEntry().getThumbnailPath());
        assertEquals(2, probe.getJSONObject("format").getDouble("duration"), 0.2);
        assertEquals(480, stream(probe, "video").getInt("width"));
        assertEquals(360, stream(probe, "video").getInt("height"));
    }

    @Test
    public void trimWithEmptyEndShowsToastAndStaysOpen() throws Exception {
        tonedVideo(1);
        openAndSelect(1);
        TrimActivity trim = openTrimOfFirstStripEntry();

        trim(trim, "0", "");

        assertEquals("Set an end after the start", ShadowToast.getTextOfLatestToast());
        assertFalse(trim.isFinishing());
    }

    @Test
    public void trimmedClipFromDeleteEventIsSavedCentredOnBlack() throws Exception {
        tonedVideo(4);
        File clip = Host.make(new File(media.getRoot(), "trimmed.mkv"), 0, "-f", "lavfi", "-i",
                "color=c=white:s=480x360:r=30:d=2", "-f", "lavfi", "-i", "sine=d=2", "-c:v", "libx264", "-pix_fmt", "yuv420p");
        openAndSelect(1);
        // An entry with the strip entry's path and the prepared clip as its thumbnail path.
        // Posting it in a DeleteEvent makes the save use that 2 s clip instead of the 4 s source.
        PhotoAndVideo trimmed = new PhotoAndVideo().setPath(firstStripEntry().getPath());
        trimmed.setThumbnailPath(clip.getPath());
        new DeleteEvent(trimmed).post();

        String path = save().getStringExtra("path");

        assertEquals(2, Ffmpeg.probe(path).getJSONObject("format").getDouble("duration"), 0.3);
        Bitmap square = firstFrame(path);
        // A 480×360 clip centred on the 480×480 square leaves 60-pixel black bands at top and
        // bottom. So (240,20) and (240,460) are dark and the centre is white.
        assertArrayEquals(new boolean[] {true, false, true}, new boolean[] {
                dark(square, 240, 20), dark(square, 240, 240), dark(square, 240, 460)});
    }
}
