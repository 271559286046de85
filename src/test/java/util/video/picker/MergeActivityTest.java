/*
 * Drives the merge screen under Robolectric over four real files. makeMedia builds two videos and
 * two images once for the class; each test then registers the store over them, builds the activity
 * and waits until all four grid cells exist. tap clicks a cell and waits for the grid and strip to
 * finish layout, so later checks read the drawn state. item, shownSelected and indexOf read a
 * cell's item, its selected look and its selection number.
 */
package util.video.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zenjoy.video.square.TrimActivity;
import com.zenjoy.videoeditor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.event.FinishEvent;
import util.pickvideo.SelectPhotoCategoryEvent;

@RunWith(RobolectricTestRunner.class)
public class MergeActivityTest {

    /**
     * One folder serves the whole class, so the files are made once in makeMedia and shared by
     * every test.
     */
    @ClassRule
    public static final TemporaryFolder MEDIA = new TemporaryFolder();

    /**
     * Paths in the order the grid must list them: videos newest first, then images newest first.
     * makeMedia adds them in exactly that order.
     */
    private static final List<String> NEWEST_FIRST = new ArrayList<>();

    private ActivityController<MergeActivity> controller;
    private MergeActivity activity;
    private GridView grid;
    private RecyclerView strip;

    @BeforeClass
    public static void makeMedia() throws Exception {
        File root = MEDIA.getRoot();
        // The modified dates decide which file is newest. d=2 and d=1 make clips of 2 s and 1 s,
        // which the grid shows as 0:02 and 0:01.
        NEWEST_FIRST.add(Host.make(new File(root, "new.mp4"), 1_700_000_000_000L,
                "-f", "lavfi", "-i", "testsrc=s=64x48:r=10:d=2", "-c:v", "libx264", "-pix_fmt", "yuv420p").getPath());
        NEWEST_FIRST.add(Host.make(new File(root, "old.mp4"), 1_600_000_000_000L,
                "-f", "lavfi", "-i", "testsrc=s=64x48:r=10:d=1", "-c:v", "libx264", "-pix_fmt", "yuv420p").getPath());
        NEWEST_FIRST.add(photo(root, "new.png", 1_700_000_000_000L));
        NEWEST_FIRST.add(photo(root, "old.jpg", 1_600_000_000_000L));
    }

    private static String photo(File folder, String name, long modified) throws Exception {
        return Host.make(new File(folder, name), modified, "-f", "lavfi", "-i", "testsrc=s=64x48", "-frames:v", "1").getPath();
    }

    @Before
    public void start() throws Exception {
        Host.registerMediaStore(MEDIA.getRoot());
        controller = Robolectric.buildActivity(MergeActivity.class).setup();
        activity = controller.get();
        grid = activity.findViewById(R.id.grid);
        strip = activity.findViewById(com.zenjoy.music.R.id.selected);
        // Allows up to 20 s for the loader to fill all four cells; failing here stops the test
        // before any grid lookup.
        assertTrue(Host.runUntil(() -> grid.getChildCount() == 4, 20));
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private PhotoAndVideo item(int position) {
        return (PhotoAndVideo) grid.getItemAtPosition(position);
    }

    private void tap(int position) throws InterruptedException {
        grid.performItemClick(grid.getChildAt(position), position, position);
        // The timeout result is ignored. Waiting for both views to finish layout lets cell
        // visibility and the strip's children reflect the click.
        Host.runUntil(() -> !grid.isLayoutRequested() && !strip.isLayoutRequested(), 2);
    }

    private boolean shownSelected(int position) {
        View cell = grid.getChildAt(position);
        return cell.findViewById(R.id.image_border).getVisibility() == View.VISIBLE
                && cell.findViewById(R.id.image_bg).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the selection number by writing the item to a parcel and skipping two strings and a
     * byte to reach the int after them, so this depends on writeToParcel's field order.
     */
    private static int indexOf(PhotoAndVideo item) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        parcel.readString();
        parcel.readString();
        parcel.readByte();
        return parcel.readInt();
    }

    @Test
    public void launcherShowsStripOverGridWithBackAndSave() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MergeActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.selected_container) instanceof SelectedFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.list_container) instanceof PhotoPickerFragment);
        assertNotNull(activity.findViewById(R.id.back_button));
        assertNotNull(activity.findViewById(R.id.save_button));
    }

    @Test
    public void gridListsVideosNewestFirstThenPhotosWithLengthsOverPlaceholders() {
        // Images carry no length text, so their expected text is empty.
        String[] lengths = {"0:02", "0:01", "", ""};
        for (int i = 0; i < 4; i++) {
            assertEquals(NEWEST_FIRST.get(i), item(i).getPath());
            View cell = grid.getChildAt(i);
            assertEquals(lengths[i], ((TextView) cell.findViewById(R.id.video_duration)).getText().toString());
            assertNotNull(cell.findViewById(R.id.image).getBackground());
        }
    }

    @Test
    public void loaderSkipsRowsWhoseFileIsGone() throws Exception {
        File folder = MEDIA.newFolder();
        String kept = photo(folder, "kept.png", 1_600_000_000_000L);
        // The newer file is deleted after the store is registered over the folder, so queryMedia
        // must leave out the entry whose file no longer exists.
        File gone = new File(photo(folder, "gone.png", 1_700_000_000_000L));
        Host.registerMediaStore(folder);
        assertTrue(gone.delete());
        List<PhotoAndVideo> media = PhotoAndVideoLoader.queryMedia(RuntimeEnvironment.getApplication());
        assertEquals(1, media.size());
        assertEquals(kept, media.get(0).getPath());
    }

    @Test
    public void tapSelectsNumbersAndAppendsThenSecondTapDeselects() throws Exception {
        // Trace: tapping cell 2 (new.png) and then cell 0 (new.mp4) numbers them 1 and 2 in tap
        // order. Tapping cell 2 again drops it and renumbers cell 0 to 1.
        tap(2);
        tap(0);
        assertTrue(item(2).isSelected() && shownSelected(2) && shownSelected(0));
        assertEquals(1, indexOf(item(2)));
        assertEquals(2, indexOf(item(0)));
        assertEquals(2, strip.getAdapter().getItemCount());

        tap(2);
        assertFalse(item(2).isSelected() || shownSelected(2));
        assertEquals(1, strip.getAdapter().getItemCount());
        assertEquals(1, indexOf(item(0)));
    }

    @Test
    public void stripDeleteRemovesItemAndGridShowsItUnselected() throws Exception {
        tap(0);
        tap(3);
        // The strip's first entry is cell 0, which was tapped first. Deleting it there must clear
        // its selected look in the grid while cell 3 stays selected.
        strip.getChildAt(0).findViewById(R.id.delete_photo).performClick();
        Host.runUntil(() -> !strip.isLayoutRequested() && strip.getChildCount() == 1, 2);
        assertEquals(1, strip.getAdapter().getItemCount());
        assertFalse(item(0).isSelected() || shownSelected(0));
        assertTrue(shownSelected(3));
    }

    @Test
    public void stripEditOpensTrimScreenForThatVideo() throws Exception {
        // Cell 1 is old.mp4; its edit button must start TrimActivity with the item under the video
        // extra.
        tap(1);
        strip.getChildAt(0).findViewById(R.id.edit_photo).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrimActivity.class.getName(), started.getComponent().getClassName());
        PhotoAndVideo sent = started.getParcelableExtra("video");
        assertEquals(item(1).getPath(), sent.getPath());
    }

    @Test
    public void backClosesTheScreen() {
        activity.findViewById(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishEventClosesTheScreen() {
        // Checked with no looper idling, so the screen must handle the event during post itself.
        new FinishEvent().post();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickerLogsPhotoCategoryEvent() {
        new SelectPhotoCategoryEvent().post();
        // ShadowLog keeps android.util.Log calls, so the picker's handler must log under tag
        // picker with that text.
        assertTrue(ShadowLog.getLogsForTag("picker").stream()
                .anyMatch(log -> log.msg.contains("selectPhotoCategoryEvent")));
    }
}
