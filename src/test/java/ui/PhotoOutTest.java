/*
 * Puts a 320 x 320 blue bitmap in iv_img and selects frame 0 through the frame strip's item click,
 * then exercises the save and share buttons. Both run as a background task marked by the progress
 * bar, and finishTask waits on that bar while idling the main looper. Tests then read the written
 * JPEG, the toast, the media-scanner broadcast or the started share intent. Permission denials
 * reuse PhotoInTest.denyThenEnable.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.doublenineapps.dussehra.photo.frames.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The picture goes out: saved as a JPEG or shared (jobs 8 and 9, through the ad gates of job 10). */
@RunWith(RobolectricTestRunner.class)
public class PhotoOutTest {
    private ImageEditingActivity activity;

    @Before
    public void openEditorWithPhotoAndFrame() {
        activity = Robolectric.buildActivity(ImageEditingActivity.class).setup().get();
        Bitmap photo = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ImageView ivImg = activity.findViewById(R.id.iv_img);
        ivImg.setImageBitmap(photo);
        HorizontalListView frames = activity.findViewById(R.id.grid_Frame);
        // performItemClick at position 0 picks the first frame without the strip being laid out or
        // tapped; the view argument is null.
        frames.performItemClick(null, 0, 0);
    }

    @Test
    public void saveWritesTheFramedPhotoAsAJpegInTheDestinationFolder() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View progress = activity.findViewById(com.google.android.gms.R.id.progressBar);
        activity.findViewById(R.id.iv_download).performClick();
        // The bar is visible while the save runs and is INVISIBLE, not GONE, once it ends.
        assertEquals(View.VISIBLE, progress.getVisibility());
        finishTask();
        assertEquals(View.INVISIBLE, progress.getVisibility());

        File folder = new File(Environment.getExternalStorageDirectory(), "DussehraPhotoFrames");
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The name is eight digits, an underscore, six digits and .jpeg.
        assertTrue(saved[0].getName().matches("\\d{8}_\\d{6}\\.jpeg"));
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        View mainFrm = activity.findViewById(R.id.main_frm);
        // The picture has main_frm's size, so it is drawn from the whole photo area with the frame
        // included.
        assertEquals(mainFrm.getWidth(), picture.getWidth());
        assertEquals(mainFrm.getHeight(), picture.getHeight());
        assertColour(Color.BLUE, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
        // The centre shows the blue photo through the frame, while a pixel three in from the left
        // edge at mid-height carries frame 0's border colour.
        assertColour(0xFFFF9800, picture.getPixel(3, picture.getHeight() / 2));

        String folderUri = "file://" + folder.getPath();
        assertEquals("Image Downloaded at : " + folderUri, ShadowToast.getTextOfLatestToast());
        // The first broadcast asks the media scanner to index exactly the saved file.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    @Test
    public void shareInsertsThePictureIntoMediaStoreAndSendsIt() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.iv_share).performClick();
        finishTask();

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared Uri lies under MediaStore's external images table, so the picture was
        // inserted there.
        assertTrue(stream.toString().startsWith("content://media/external/images/media/"));
    }

    @Test
    public void saveThatCannotWriteItsFileSaysSoAndSendsNoScan() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A plain file where the destination folder belongs: the folder can't be made, nor the picture written.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DussehraPhotoFrames").createNewFile());
        activity.findViewById(R.id.iv_download).performClick();
        finishTask();

        assertEquals("Failed to save image", ShadowToast.getTextOfLatestToast());
        // No scan broadcast goes out when nothing was written.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void saveAsksForStorageAndADenialShowsEnableThatAsksForItAgain() {
        // Request code 0 belongs to save and 1 to share; a denied save must raise no toast.
        PhotoInTest.denyThenEnable(activity, R.id.iv_download, 0, PackageManager.PERMISSION_DENIED);
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void shareAsksForStorageAndADenialShowsEnableThatAsksForItAgain() {
        PhotoInTest.denyThenEnable(activity, R.id.iv_share, 1, PackageManager.PERMISSION_DENIED);
    }

    /** Lets the task's background step run on its own thread and its steps on the main thread, until it ends. */
    private void finishTask() throws InterruptedException {
        View progress = activity.findViewById(com.google.android.gms.R.id.progressBar);
        // Gives up after 100 waits of 50 ms, about five seconds; a bar still visible then makes
        // the later asserts fail.
        for (int wait = 0; wait < 100 && progress.getVisibility() == View.VISIBLE; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertColour(int expected, int actual) {
        // JPEG is lossy: each channel may be a little off.
        for (int shift = 0; shift < 24; shift += 8) {
            int difference = ((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF);
            assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected),
                    Math.abs(difference) < 24);
        }
    }
}
