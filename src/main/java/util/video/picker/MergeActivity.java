/*
 * Lets the user pick photos and videos in one fragment, with the current choices shown in a second
 * fragment, then renders the choices into one 480x480 MP4 on a background AsyncTask. Photos become
 * a single centered frame on black. Video frames are pulled one by one through FrameCallback and
 * drawn over a blurred copy of the frame, all into one shared VideoEncoder. Per-item audio sources
 * are glued into a temporary track, merged with the temporary video into a timestamped file under
 * OUTPUT_DIR, and registered in MediaStore. Progress reaches a donut view through publishProgress,
 * and on success a check mark fades out before the share screen opens.
 */
package util.video.picker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.zenjoy.common.media.BitmapUtils;
import com.zenjoy.common.media.VideoEncoder;
import com.zenjoy.videoeditor.R;
import com.zentertain.video.medialib.AudioGluer;
import com.zentertain.video.medialib.FrameExtractor;
import com.zentertain.video.medialib.MediaApi;
import com.zentertain.video.medialib.MediaInfo;

import java.io.File;
import java.util.ArrayList;

import net.zenjoy.util.AssetUtils;
import util.event.Bus;
import util.event.FinishEvent;
import util.video.VideoShareActivity;

public class MergeActivity extends FragmentActivity {

    /**
     * Source of the list that onSave encodes; it is created and attached in initViews.
     */
    private SelectedFragment selectedFragment;
    private DonutProgress saveProgress;
    private View saveMaskView;
    private ImageView saveDoneImage;
    /**
     * True from onPreExecute until the task is cancelled or onVideoSaved has finished its UI work.
     */
    private boolean saving = false;
    /**
     * Holds the MediaStore Uri of the last successful save, or null after a failed one.
     */
    private Uri savedUri;

    /**
     * Set on the background thread just before the file name is built. It supplies both the name
     * and the DATE_TAKEN column, so the two always match.
     */
    long saveTime;

    /**
     * Evaluated once when the class loads. The final MP4 and the temporary video and audio files
     * all live in this directory.
     */
    public static final String OUTPUT_DIR =
            Environment.getExternalStorageDirectory().toString() + File.separator + "VideoEditor";



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setup();
    }

    private void setup() {
        initViews();
        // Paired with the unregister in onDestroy, so FinishEvents reach onEventMainThread only
        // while the activity exists.
        Bus.register(this);
    }

    private void initViews() {
        setContentView(R.layout.activity_video);

        saveMaskView = findViewById(R.id.editor_save_mask_view);
        saveProgress = findViewById(R.id.editor_save_progress);
        saveDoneImage = findViewById(R.id.editor_save_done_image_view);
        selectedFragment = SelectedFragment.newInstance();
        // commitAllowingStateLoss lets the transaction run even after state has been saved, at the
        // cost of it possibly not being restored later.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.selected_container, selectedFragment)
                .replace(R.id.list_container, PhotoPickerFragment.newInstance())
                .commitAllowingStateLoss();
    }

    /**
     * Reached through the bus registration made in setup. Any FinishEvent closes this screen.
     */
    public void onEventMainThread(FinishEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Bus.unregister(this);
    }

    public void onBack(View view) {
        finish();
    }

    /**
     * Uses the selected fragment's current list as the work list. It is started on the thread-pool
     * executor so it does not wait behind other AsyncTasks on the default serial executor. The
     * catch here only sees failures to create or start the task; errors during encoding are
     * handled inside createVideo.
     */
    public void onSave(View view) {
        ArrayList<PhotoAndVideo> videos = selectedFragment.getVideos();
        // An empty selection stops here with a toast, so the task never runs with zero items.
        if (videos.size() < 1) {
            Toast.makeText(MergeActivity.this, "please select more than one video", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            new SaveVideoTask(videos).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MergeActivity.this, "Some video format are not supported now, we will fix in later version", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Runs createVideo off the UI thread and delivers a MediaStore Uri, or null on any failure, to
     * onPostExecute. All its FrameCallbacks share the matrix, frameBitmap and lastProgress fields.
     */
    private class SaveVideoTask extends AsyncTask<Void, Integer, Uri> {
        private final ArrayList<PhotoAndVideo> videos;
        /**
         * Stays null unless the MediaStore insert is reached, so any earlier exception makes the
         * task report failure.
         */
        Uri resultUri = null;
        /**
         * Last percentage sent through publishProgress. It lets FrameCallback skip repeats of the
         * same value.
         */
        int lastProgress = 0;
        MediaApi mediaApi = new MediaApi();
        /**
         * Placement of the video frame on the 480x480 canvas. Each FrameCallback constructor
         * resets it, so it is recomputed from the first frame of every video.
         */
        Matrix matrix = null;
        /**
         * 480x480 buffer that holds the current blurred background. The blur output allocation is
         * created from it in createVideo, and FrameCallback copies each new blur result back into
         * it.
         */
        Bitmap frameBitmap = Bitmap.createBitmap(480,480,Bitmap.Config.ARGB_8888);
        /**
         * Written in createVideo and read again on the UI thread when the fade animation ends.
         */
        private String outputPath;

        public SaveVideoTask(ArrayList<PhotoAndVideo> videos) {
            this.videos = videos;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            saving = true;

            // Starts the ring at 1 rather than 0 so it shows some progress before the first frame
            // is encoded.
            saveProgress.setProgress(1);
            saveProgress.setVisibility(View.VISIBLE);
            saveDoneImage.setAlpha(1.0F);
            saveDoneImage.setVisibility(View.INVISIBLE);
            // The mask stays visible until onVideoSaved hides it on either the success or the
            // failure path.
            saveMaskView.setVisibility(View.VISIBLE);
        }

        /**
         * Encodes every selected item in list order into one temporary video and collects one
         * audio source per item. It then glues the audio, merges it with the video into
         * outputPath, and inserts a MediaStore row. Any exception is caught, releases whatever
         * encoder or RenderScript is still held, and leaves the result null.
         */
        protected Uri createVideo(Void... params) {
            RenderScript rs = null;
            VideoEncoder encoder = null;
            try {
                File file = new File(OUTPUT_DIR);
                if (!file.exists()) {
                    file.mkdirs();
                }

                saveTime = System.currentTimeMillis();
                // The name has a resolution of one second. A second save within the same second
                // targets the same name, and the older file is deleted just below.
                String fileName = DateFormat.format("yyyy-MM-dd_kk.mm.ss", saveTime).toString() + ".mp4";
                outputPath = OUTPUT_DIR + File.separator + fileName;

                File outputFile = new File(OUTPUT_DIR, fileName);
                if(outputFile.exists()){
                    outputFile.delete();
                }
                // The temporary video has a fixed name, so a leftover from an earlier run is
                // removed before the encoder writes to it.
                File videoFile = new File(OUTPUT_DIR, "video_editor_temp.mp4");
                if(videoFile.exists()){
                    videoFile.delete();
                }
                // One RenderScript context and one blur script, with a radius of 20, are created
                // per save and shared by every video's FrameCallback.
                rs = RenderScript.create(MergeActivity.this);
                final ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                blur.setRadius(20.0f);
                Paint paint = new Paint();
                // This allocation is the blur's output target; FrameCallback receives it as
                // `allocation` and copies it into frameBitmap after each forEach.
                Allocation inputAllocation = Allocation.createFromBitmap(rs,frameBitmap);
                // Output is 480x480; the fourth argument works out to 480*480*4 = 921600.
                encoder = new VideoEncoder(videoFile, 480, 480, 480 * 480 * 4, 2);
                // Slot 0 holds the oneFrame asset and slot i+1 the audio source of item i. For
                // example, three items give four paths, in the same order as the frames.
                String[] audioPaths = new String[videos.size()+1];
                File filesDir = getBaseContext().getFilesDir();
                // Both assets are copied into the app's files directory only when missing, so
                // later saves reuse the copies.
                File audioFile = new File(filesDir, "1.mp4.m4a");
                if(!audioFile.exists()){
                    AssetUtils.copyAsset("1.mp4.m4a", audioFile, getBaseContext().getAssets());
                }
                File frameFile = new File(filesDir, "oneFrame.mp4");
                if(!frameFile.exists()){
                    AssetUtils.copyAsset("oneFrame.mp4",frameFile,getBaseContext().getAssets());
                }
                audioPaths[0] = frameFile.getAbsolutePath();
                for (int i = 0; i < videos.size(); i++) {
                    PhotoAndVideo item = videos.get(i);
                    // Only the exact string "PHOTO" takes this branch; every other type goes to
                    // frame extraction. A null type throws, and the save fails through the catch
                    // below.
                    if(item.getType().equals("PHOTO")) {
                        audioPaths[i+1] = audioFile.getAbsolutePath();
                        // The photo is drawn centered on black. For example, a 480x360 bitmap
                        // lands at (0, 60). It is encoded as one frame with the argument 1000000.
                        Bitmap b = BitmapUtils.getInstance().loadBitmap(MergeActivity.this, Uri.fromFile(new File(item.getPath())), 0);
                        Canvas canvas = encoder.beginFrame();
                        canvas.drawRGB(0,0,0);
                        canvas.drawBitmap(b,(480 - b.getWidth()) / 2,(480 - b.getHeight()) / 2,paint);
                        encoder.endFrame(canvas);
                        encoder.encodeFrame(1000000);
                    } else {
                        // A non-empty thumbnail path replaces the item's path as the source for
                        // both the frames and the audio.
                        String extractPath = item.getPath();
                        if(!TextUtils.isEmpty(item.getThumbnailPath())){
                            extractPath = item.getThumbnailPath();
                        }
                        audioPaths[i+1] = extractPath;
                        FrameExtractor extractor = new FrameExtractor(extractPath);
                        Log.d("test","extract:" + extractPath);
                        extractor.setCallback(new FrameCallback(encoder, i, paint, item, inputAllocation,rs,blur));
                        // Thins out fast footage. For example, fps 30 gives ceil(1.5) = 2, fps 60
                        // gives 3, and fps of 20 or less, or missing media info, leaves 0, so
                        // every frame is extracted. FrameCallback repeats the same calculation for
                        // its blur refresh.
                        int frameStep = 0;
                        MediaInfo info = mediaApi.getMediaInfo(extractPath);
                        if(info != null){
                            int fps = info.getFps();
                            if(fps > 20) {
                                frameStep = (int)Math.ceil(fps / 20f);
                            }
                        }
                        if(frameStep == 0){
                            extractor.extract();
                        } else {
                            extractor.extract(frameStep);
                        }
                    }
                }

                // The glued audio goes to a fixed temporary name, so a leftover from an earlier
                // run is cleared first.
                File audioTemp = new File(OUTPUT_DIR,"audio_temp.mp4");
                if(audioTemp.exists()){
                    audioTemp.delete();
                }
                new AudioGluer().convertAndGlue(audioTemp.getAbsolutePath(), audioPaths);
                encoder.encodeFrame(-1);
                encoder.release();
                // Nulling the encoder and, below, the RenderScript keeps the catch block from
                // releasing them a second time.
                encoder = null;

                // Combines the temporary video and the glued audio into the final file. The two
                // temporary files are then deleted.
                mediaApi.mergeVideoEx(videoFile.getAbsolutePath(), audioTemp.getAbsolutePath(), outputPath, 0);
                if(videoFile.exists()){
                    videoFile.delete();
                }
                if(audioTemp.exists()){
                    audioTemp.delete();
                }
                rs.destroy();
                rs = null;

                // Registers the file with MediaStore so the returned Uri can be checked by
                // onVideoSaved. The scan request then lets other apps see it.
                ContentValues values = new ContentValues(7);
                values.put(MediaStore.Video.Media.TITLE, fileName);
                values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Video.Media.DATE_TAKEN, saveTime);
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.DATA, outputPath);
                resultUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                MediaScannerConnection.scanFile(MergeActivity.this, new String[] { outputPath }, null, null);
                // Sets the ring to full once the file is registered.
                publishProgress(100);
                try{
                    Thread.sleep(100);
                } catch (InterruptedException e){

                }
                Log.e("test","save file:" + outputPath);
            } catch (Exception e) {
                Log.e("save file error","" + e.getMessage());
                com.b.a.c.f.f().a("save file error : " +  e.getMessage());
                e.printStackTrace();
                if (encoder != null) {
                    encoder.release();
                }
                if (rs != null) {
                    rs.destroy();
                }
            }
            return resultUri;
        }

        @Override
        protected Uri doInBackground(Void... voids) {
           // Delegates so the whole pipeline lives in createVideo.
           return createVideo(voids);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }

        /**
         * Runs on the UI thread. It receives one value per call, either from FrameCallback or the
         * final 100.
         */
        protected void updateProgress(Integer... progress) {
            saveProgress.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            saving = false;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            onVideoSaved(uri);
        }

        /**
         * A null Uri, or one with no path segments, takes the failure path: the mask is hidden and
         * an error toast is shown. Otherwise the ring is hidden and the check mark fades. Any
         * exception in this UI work also hides the mask and shows the error.
         */
        protected void onVideoSaved(final Uri uri) {
            super.onPostExecute(uri);

            try {
                if(uri == null || uri.getPathSegments() == null) {
                    savedUri = null;
                    saveMaskView.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), R.string.save_error, Toast.LENGTH_SHORT).show();

                    FlurryAgent.logEvent("Error No Saved Uri " + Build.VERSION.SDK_INT);

                } else {

                    savedUri = uri;
                    saveProgress.setVisibility(View.INVISIBLE);

                    saveDoneImage.setAlpha(1.0F);
                    saveDoneImage.setVisibility(View.VISIBLE);

                    // The check mark fades out over 500 ms; only then is the mask hidden and, if
                    // the file is there, the share screen opened.
                    saveDoneImage.animate().alpha(0.0F).setDuration(500).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {

                            saveMaskView.setVisibility(View.GONE);
                            savedUri = uri;

                            // The file is checked again before sharing. If it is missing, only a
                            // merge error toast is shown and the share screen is not opened.
                            final File file = new File(outputPath);
                            if (!file.exists()) {
                                Toast.makeText(getApplicationContext(), R.string.merge_error, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            VideoShareActivity.start(MergeActivity.this, outputPath);
                        }
                    }).start();
                    FlurryAgent.logEvent("Saved.");
                }
            } catch(Exception e) {

                saveMaskView.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.save_error, Toast.LENGTH_SHORT).show();

                FlurryAgent.logEvent("Error No Saved Uri " + Build.VERSION.SDK_INT);
            }

            // Cleared on both paths, before the fade animation has finished.
            saving = false;
        }
        /**
         * Receives the extracted frames of one video item, composes each onto a 480x480 canvas and
         * passes it to the shared encoder. It also turns extraction position into overall progress
         * across all items.
         */
        private class FrameCallback implements FrameExtractor.OnFrameExtractingCallback {
            private final VideoEncoder encoder;
            private final int index;
            private final Paint paint;
            private final PhotoAndVideo video;
            private final Allocation allocation;
            private final RenderScript renderScript;
            private final ScriptIntrinsicBlur blur;
            /**
             * Most recent center-cropped frame that was blurred to form the background.
             */
            Bitmap lastFrame;
            /**
             * Computed as in createVideo: 0 means the background is refreshed on every frame,
             * otherwise on every frameStep-th frame.
             */
            int frameStep = 0;
            public FrameCallback(VideoEncoder encoder, int index, Paint paint, PhotoAndVideo video,
                                 Allocation allocation, RenderScript renderScript, ScriptIntrinsicBlur blur) {
                // Forces the placement matrix to be rebuilt from this video's first frame instead
                // of reusing the previous video's.
                matrix = null;
                this.encoder = encoder;
                this.index = index;
                this.paint = paint;
                this.video = video;
                this.allocation = allocation;
                this.renderScript = renderScript;
                this.blur = blur;
                MediaInfo mediaInfo;
                if(!TextUtils.isEmpty(video.getThumbnailPath())){
                    mediaInfo = mediaApi.getMediaInfo(video.getThumbnailPath());
                } else {
                    mediaInfo = mediaApi.getMediaInfo(video.getPath());
                }
                if(mediaInfo != null){
                    int fps = mediaInfo.getFps();
                    if(fps > 20) {
                        frameStep = (int)Math.ceil(fps / 20f);
                    }
                }
            }

            @Override
            public void onFrameExtracting(long currentFrame, Bitmap frame,
                                          long time, long step, int orientation, long frameCount) {
                Bitmap temp;
                // A non-zero orientation is rotated upright; otherwise a copy of the frame is made
                // and used from here on.
                if(orientation != 0){
                    temp = rotateBitmap(frame,orientation);
                } else {
                    temp = Bitmap.createBitmap(frame);
                }
                // Items without a thumbnail path get the blurred background; items with one are
                // drawn centered on black.
                if(TextUtils.isEmpty(video.getThumbnailPath())) {
                    // the blurred background is only refreshed on every frameStep-th frame
                    if (frameStep == 0 || lastFrame == null || currentFrame < frameStep || (currentFrame >= frameStep && (currentFrame % frameStep) == 0)) {
                        // Center-crops to 480x480, blurs into the shared output allocation, then
                        // copies that into frameBitmap, which becomes the canvas background.
                        lastFrame = BitmapUtils.getInstance().centerCrop(temp, 480, 480);
                        Allocation inputAllocation = Allocation.createFromBitmap(renderScript, lastFrame, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                        blur.setInput(inputAllocation);
                        blur.forEach(allocation);
                        allocation.copyTo(frameBitmap);
                        frameBitmap = BitmapUtils.applyEffect(frameBitmap, 0);
                    }
                    // Scales the foreground frame to fit within 480.
                    temp = BitmapUtils.scaleToFit(temp, 480.0F);
                    temp = BitmapUtils.applyEffect(temp, 0);
                    // Built only once per video. A landscape frame is centered vertically, for
                    // example 480x270 is shifted down by 105. Any other shape is centered
                    // horizontally.
                    if (matrix == null) {
                        matrix = new Matrix();
                        if (temp.getWidth() > temp.getHeight()) {
                            matrix.postTranslate(0, ((480 - temp.getHeight()) / 2f));
                        } else {
                            matrix.postTranslate((480 - temp.getWidth()) / 2f, 0);
                        }
                    }
                    Canvas canvas = encoder.beginFrame();
                    canvas.drawBitmap(frameBitmap, 0, 0, paint);
                    canvas.drawBitmap(temp, matrix, paint);
                    encoder.endFrame(canvas);
                    // The step value from the extractor is passed to the encoder, narrowed to int.
                    encoder.encodeFrame((int)step);
                } else {
                    Canvas canvas = encoder.beginFrame();
                    canvas.drawRGB(0,0,0);
                    canvas.drawBitmap(temp,(480 - temp.getWidth()) / 2,(480 - temp.getHeight()) / 2,paint);
                    encoder.endFrame(canvas);
                    encoder.encodeFrame((int)step);
                }

                // Progress uses integer division. For example, the second of two items (index 1)
                // at half way gives 1*100/2 + 50/2 = 75.
                int videoProgress = (int)((time / (float)frameCount) * 100);
                int progress = index * 100 / videos.size() + videoProgress / videos.size();
                // Publishing only on change keeps UI updates to at most one per percentage value.
                if(progress != lastProgress) {
                    lastProgress = progress;
                    publishProgress(lastProgress);
                }
            }

            @Override
            public void onFrameExtractingError(Exception ex) {
                // Logged, then rethrown out of extract so that createVideo's catch fails the save.
                Log.e("extracting error", "" + ex.getMessage());
                com.b.a.c.f.f().a("extracting error : " + ex.getMessage());
                throw new RuntimeException(ex);
            }

            @Override
            public void onFrameExtractingCompleted() {

            }
        }
        /**
         * Draws the source rotated onto a new white ARGB bitmap. Width and height are swapped when
         * the angle is not a multiple of 180. The post-rotation translation moves the image back
         * into view: at 90, a 640x480 source rotates into negative x and is shifted right by 480
         * to fill a 480x640 target. Angles other than 90, 180 and 270 are rotated with no shift.
         */
        private Bitmap rotateBitmap(Bitmap source,int angle){
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            int w = source.getWidth();
            int h = source.getHeight();
            int newWidth,newHeight;
            if(angle % 180 != 0) {
                newWidth = source.getHeight();
                newHeight = source.getWidth();
            } else {
                newWidth = source.getWidth();
                newHeight = source.getHeight();
            }
            Bitmap target = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(target);
            canvas.drawARGB(255, 255, 255, 255);
            Matrix m = new Matrix();
            m.postRotate(angle);
            if(angle == 90) {
                m.postTranslate(h, 0);
            } else if(angle == 180) {
                m.postTranslate(w, h);
            } else if(angle == 270) {
                m.postTranslate(0, w);
            }
            m.postScale(1f, 1f);
            canvas.drawBitmap(source, m, paint);
            return target;
        }
    }
}
