package com.zenjoy.video.square;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import host.Ffmpeg;
import util.video.picker.DeleteEvent;
import util.video.picker.PhotoAndVideo;

/**
 * Stand-in for the trim screen of the maker's square-video editor (not served by any registry):
 * start and end fields in seconds and Done, which cuts that range with Debian's ffmpeg, fitted
 * inside 480×480, into the app's files folder, and posts it back as the item's thumbnail path.
 */
public class TrimActivity extends Activity {

    private static final String EXTRA_VIDEO = "video";

    private PhotoAndVideo video;
    private EditText startField;
    private EditText endField;

    public static void start(Activity activity, PhotoAndVideo video) {
        activity.startActivity(new Intent(activity, TrimActivity.class).putExtra(EXTRA_VIDEO, video));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        video = getIntent().getParcelableExtra(EXTRA_VIDEO);
        startField = numberField("0");
        endField = numberField(String.valueOf(video.getDuration() / 1000.0));
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> onDone());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(startField);
        layout.addView(endField);
        layout.addView(done);
        setContentView(layout);
    }

    private EditText numberField(String value) {
        EditText field = new EditText(this);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field.setText(value);
        return field;
    }

    private void onDone() {
        double start;
        double end;
        try {
            start = Double.parseDouble(startField.getText().toString());
            end = Double.parseDouble(endField.getText().toString());
        } catch (NumberFormatException e) {
            start = end = 0;
        }
        if (end <= start) {
            Toast.makeText(this, "Set an end after the start", Toast.LENGTH_SHORT).show();
            return;
        }
        File out = new File(getFilesDir(), "trim_" + System.currentTimeMillis() + ".mp4");
        try {
            Ffmpeg.run(Ffmpeg.ffmpeg("-ss", String.valueOf(start), "-to", String.valueOf(end),
                    "-i", video.getPath(), "-vf",
                    "scale=480:480:force_original_aspect_ratio=decrease,scale=trunc(iw/2)*2:trunc(ih/2)*2",
                    "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", out.getPath()));
        } catch (IOException e) {
            Log.e("TrimActivity", "trim failed: " + e.getMessage());
            Toast.makeText(this, "The video could not be trimmed", Toast.LENGTH_SHORT).show();
            return;
        }
        video.setThumbnailPath(out.getPath());
        new DeleteEvent(video).post();
        finish();
    }
}
