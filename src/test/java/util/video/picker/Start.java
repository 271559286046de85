/*
 * Resolves the launcher through the package manager and builds it with Robolectric, then waits on
 * the main looper for the grid to fill. It renders each item's cell through the adapter to read
 * its length text, idles two more seconds, and draws the decor view into an ARGB bitmap saved as
 * PNG.
 */
package util.video.picker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zenjoy.videoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start runner, outside the default test run: mvn -q test -Dtest=Start -Dmedia=DIR starts the
 * manifest's launcher activity with the media store stand-in over DIR, prints the grid's items
 * and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String media = System.getProperty("media");
        Host.registerMediaStore(media == null ? null : new File(media));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        final GridView grid = activity.findViewById(R.id.grid);
        // Waits 2 s without a folder or 20 s with one. The result is ignored, so an empty grid
        // still gets printed and drawn.
        Host.runUntil(() -> grid.getCount() > 0, media == null ? 2 : 20);
        for (int i = 0; i < grid.getCount(); i++) {
            PhotoAndVideo item = (PhotoAndVideo) grid.getItemAtPosition(i);
            // getView with no view to reuse builds a fresh cell, so items scrolled out of sight
            // get their length text too.
            View cell = grid.getAdapter().getView(i, null, grid);
            String length = ((TextView) cell.findViewById(R.id.video_duration)).getText().toString();
            System.out.println(item.getType() + "\t" + item.getPath() + "\t" + length);
        }
        Host.runUntil(() -> false, 2);
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // A relative path, resolved against the working directory the tests run in.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath() + " (" + grid.getCount() + " items)");
    }
}
