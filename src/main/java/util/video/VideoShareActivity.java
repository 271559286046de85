/*
 * The screen reads the path only from the extra that start puts on the intent, and shows it. Share
 * turns the file into a FileProvider content Uri and opens a chooser for a video/mp4 send. Done
 * posts FinishEvent before finishing, so any screen subscribed to it on the bus closes too.
 */
package util.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.zenjoy.videoeditor.R;

import java.io.File;

import util.event.FinishEvent;

/**
 * Share screen for a saved video: shows its path, sends it on Share, and on Done closes itself
 * and, through FinishEvent, the merge screen.
 */
public class VideoShareActivity extends Activity {

    private static final String EXTRA_PATH = "path";

    public static void start(Context context, String path) {
        context.startActivity(new Intent(context, VideoShareActivity.class).putExtra(EXTRA_PATH, path));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_share);
        final String path = getIntent().getStringExtra(EXTRA_PATH);
        ((TextView) findViewById(R.id.share_video_path)).setText(path);
        findViewById(R.id.share_button).setOnClickListener(v -> share(path));
        findViewById(R.id.done_button).setOnClickListener(v -> {
            new FinishEvent().post();
            finish();
        });
    }

    private void share(String path) {
        // The authority must match a provider declared for this package, and the file must lie
        // under a path that provider exposes; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path));
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, getString(R.string.share)));
    }
}
