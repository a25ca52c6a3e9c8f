/*
 * Robolectric tests drive the start page, the share screen, the saved-video gallery and the
 * preview player against a media store that each test fills through addVideo. Each test builds an
 * activity, clicks its views, and then reads the started intents, dialogs and view states through
 * Robolectric shadows. Both share buttons send a chooser intent, and sharedUri unwraps it. setUp
 * resets the splash screen's static ad fields and clears FileProvider's static root cache before
 * every test, because static state outlives a single test. Call openGallery before item, since
 * item reads view holders that exist only once the list has been filled and laid out.
 */
package com.talsanor.videocropmaster;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.Request;
import com.google.android.gms.ads.InterstitialAd;
import com.talsanor.videocropmaster.activity.CropVideo;
import com.talsanor.videocropmaster.activity.ImagePreviewActivity;
import com.talsanor.videocropmaster.activity.MySplashScreenActivity;
import com.talsanor.videocropmaster.activity.SavedImagesGalleryActivity;
import com.talsanor.videocropmaster.activity.ShareImageActivity;
import com.talsanor.videocropmaster.activity.StartPageActivity;
import com.talsanor.videocropmaster.custom.FullScreenVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The Robolectric application for the current test; resolver is its content resolver, used
     * both to insert video rows and to query them back.
     */
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // FileProvider keeps the roots it first saw, and each test has its own external storage.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // As the splash screen leaves them: an interstitial (which the stand-in never loads), one
        // show counted, the one-minute timer still running.
        MySplashScreenActivity.interstitialAd = new InterstitialAd(context);
        // These are static fields, so they keep whatever an earlier test left unless they are set
        // here.
        MySplashScreenActivity.adShowCount = 0;
        MySplashScreenActivity.timerFinished = false;
    }

    /** Adds a media-store video row, and a file at the path that the store gives it. */
    private String addVideo(String folder, String name, long size) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        // The store builds the file's path from this relative path, so the returned path contains
        // the folder name; tests rely on that in their contains(folder) checks.
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/" + folder + "/");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.SIZE, size);
        values.put(MediaStore.Video.Media.DURATION, 2000);
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // The store, not the test, chooses the DATA path, so it is read back to learn where the
        // real file must go.
        String path = dataOf(uri);
        // The file is created empty whatever SIZE says; it exists only so that exists() checks and
        // the gallery's delete have something to act on.
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        return path;
    }

    private String dataOf(Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            // The query asks for the DATA column alone, so it is column 0; if no row matches, the
            // result is null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private SavedImagesGalleryActivity openGallery() throws Exception {
        SavedImagesGalleryActivity gallery = Robolectric.buildActivity(SavedImagesGalleryActivity.class).setup().get();
        RecyclerView list = gallery.findViewById(R.id.recyclerView);
        View empty = gallery.findViewById(R.id.textempty);
        // The gallery fills its list after setup returns, so this waits until either a row appears
        // or the empty text is shown, whichever outcome the load reaches.
        ProgressActivityTest.waitUntil(() -> list.getChildCount() > 0 || empty.getVisibility() == View.VISIBLE);
        return gallery;
    }

    private View item(Activity gallery, int position, int id) {
        RecyclerView list = gallery.findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition gives a holder only for a position that is laid out, so
        // callers use positions already on screen.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private Uri sharedUri(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void startPageOpensTheChosenVideoAndTheGallery() throws Exception {
        String folder = context.getString(R.string.folder_name);
        addVideo(folder, "holiday.mp4", 1000);
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().get();

        start.findViewById(R.id.choose_video).performClick();
        Intent pick = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Id 1 is taken to be the row inserted above, the only one in this test's store.
        Uri video = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1");
        // Delivers the pick result as if the system picker had returned this content URI.
        shadowOf(start).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
        Intent crop = shadowOf(start).getNextStartedActivity();
        assertEquals(CropVideo.class.getName(), crop.getComponent().getClassName());
        // CropVideo receives the file path resolved from the URI, under the "song" extra, not the
        // URI itself.
        assertEquals(dataOf(video), crop.getStringExtra("song"));
        assertTrue(crop.getStringExtra("song").contains(folder));

        start.findViewById(R.id.my_videos).performClick();
        assertEquals(SavedImagesGalleryActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareScreenPlaysAndSharesTheNewVideo() throws Exception {
        String path = addVideo(context.getString(R.string.folder_name), "video_new.mp4", 1000);
        Intent intent = new Intent(context, ShareImageActivity.class).putExtra("song", path);
        ShareImageActivity share = Robolectric.buildActivity(ShareImageActivity.class, intent).setup().get();
        VideoView videoView = share.findViewById(R.id.videoview);
        assertEquals(path, shadowOf(videoView).getVideoPath());
        // A START state means the screen called start() on the view after setting its path.
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());

        share.findViewById(R.id.share).performClick();
        Uri uri = sharedUri(share);
        // The video goes out as a content URI from the app's own provider authority, never as a
        // file URI.
        assertEquals("content", uri.getScheme());
        assertEquals(context.getPackageName() + ".provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(new File(path).getName()));
    }

    @Test
    public void galleryListsTheSavedVideosWithThumbnailsOrTheEmptyText() throws Exception {
        // With nothing in the store, the gallery shows its empty text.
        SavedImagesGalleryActivity empty = openGallery();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.textempty).getVisibility());

        String folder = context.getString(R.string.folder_name);
        addVideo(folder, "one.mp4", 1000);
        addVideo(folder, "two.mp4", 2000);
        addVideo("Elsewhere", "three.mp4", 3000);
        addVideo(folder, "empty.mp4", 0);
        SavedImagesGalleryActivity gallery = openGallery();
        RecyclerView list = gallery.findViewById(R.id.recyclerView);
        // Four rows exist, but only one.mp4 and two.mp4 are expected: the row in another folder
        // and the row whose SIZE is 0 are left out.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.textempty).getVisibility());
        for (int i = 0; i < 2; i++) {
            assertTrue(SavedImagesGalleryActivity.galleryItems.get(i).getFilePath().contains(folder));
            // Glide keeps its request as the target view's tag, so a Request tag shows that a
            // thumbnail load was started for each item.
            assertTrue(item(gallery, i, R.id.imageView1).getTag() instanceof Request);
        }
    }

    @Test
    public void deleteAsksFirstThenRemovesTheFileAndRowAndReloads() throws Exception {
        String path = addVideo(context.getString(R.string.folder_name), "one.mp4", 1000);
        SavedImagesGalleryActivity gallery = openGallery();

        item(gallery, 0, R.id.delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pressing the negative button closes the dialog and leaves the file in place.
        dialog.findViewById(R.id.negative_button).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(new File(path).exists());

        // A second click opens a fresh dialog; this time the positive button confirms the delete.
        item(gallery, 0, R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertFalse(new File(path).exists());
        // Both the file and its media-store row must be gone.
        try (Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        // The gallery reloads by starting a new copy of itself and finishing the current one.
        assertEquals(SavedImagesGalleryActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void shareSendsTheItemsFileThroughTheProvider() throws Exception {
        String path = addVideo(context.getString(R.string.folder_name), "one.mp4", 1000);
        SavedImagesGalleryActivity gallery = openGallery();

        item(gallery, 0, R.id.share).performClick();
        Uri uri = sharedUri(gallery);
        assertEquals(context.getPackageName() + ".provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(new File(path).getName()));
    }

    @Test
    public void anItemOpensItsPreviewWhenNoAdIsLoaded() throws Exception {
        String path = addVideo(context.getString(R.string.folder_name), "one.mp4", 1000);
        SavedImagesGalleryActivity gallery = openGallery();

        // The interstitial from setUp never reports loaded, so the click goes straight to the
        // preview with the item's path.
        item(gallery, 0, R.id.imageView1).performClick();
        Intent preview = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(path, preview.getStringExtra("song"));

        ImagePreviewActivity player = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
        VideoView videoView = player.findViewById(R.id.videoview);
        assertEquals(path, shadowOf(videoView).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
    }

    @Test
    public void withoutTheSplashsAdTheGalleryStillOpensAPreview() throws Exception {
        // With the field null, the item click must still start the preview rather than fail.
        MySplashScreenActivity.interstitialAd = null;
        addVideo(context.getString(R.string.folder_name), "one.mp4", 1000);
        SavedImagesGalleryActivity gallery = openGallery();

        item(gallery, 0, R.id.imageView1).performClick();
        assertEquals(ImagePreviewActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePlayerKeepsTheVideosShapeWhateverItsRotation() {
        // The file is never created; only its path matters, because the metadata shadow answers
        // from values registered for this data source.
        File file = new File(context.getExternalFilesDir(null), "turned.mp4");
        Intent intent = new Intent(context, ImagePreviewActivity.class).putExtra("song", file.getPath());
        FullScreenVideoView view = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get().findViewById(R.id.videoview);
        DataSource source = DataSource.toDataSource(context, Uri.fromFile(file));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        int exactly = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        // Each row holds a rotation, then the expected width and height. A 640x360 video in a
        // 1000x1000 box at 180 degrees measures 1000 wide and 1000*360/640 = 562 high, with
        // integer truncation. At 90 degrees the sides swap, giving 562x1000.
        String[][] rotations = {{"90", "562", "1000"}, {"180", "1000", "562"}};
        for (String[] r : rotations) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, r[0]);
            // Setting the URI again makes the view read the newly registered rotation.
            view.setVideoURI(Uri.fromFile(file));
            // Without forceLayout, measure could reuse the previous result for unchanged specs and
            // skip the new rotation.
            view.forceLayout();
            view.measure(exactly, exactly);
            // The message is the rotation, so a failure names the case that broke.
            assertEquals(r[0], r[1] + "x" + r[2], view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
        }
    }

    @Test
    public void withNoNetworkTheBannerIsHiddenAndBackClosesTheGallery() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        SavedImagesGalleryActivity online = openGallery();
        // Under the default connectivity shadow the banner stays visible.
        assertEquals(View.VISIBLE, online.findViewById(R.id.adView).getVisibility());

        // With no active network, a newly opened gallery hides the banner entirely (GONE).
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SavedImagesGalleryActivity gallery = openGallery();
        assertEquals(View.GONE, gallery.findViewById(R.id.adView).getVisibility());

        // The gallery's own back button closes it.
        gallery.findViewById(R.id.back_press).performClick();
        assertTrue(gallery.isFinishing());
    }
}
