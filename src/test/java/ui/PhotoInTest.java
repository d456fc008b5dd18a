/*
 * Checks how the editor gets its photo under Robolectric. ShadowActivity captures the pick and
 * capture intents; tests answer them with receiveResult, or with a direct onActivityResult after a
 * recreation, and then read the bitmap placed in iv_img. Permission paths go through
 * denyThenEnable, which PhotoOutTest shares: it feeds results into onRequestPermissionsResult and
 * presses the Snackbar action. Each test starts from a freshly set-up activity whose controller is
 * kept so the activity can be recreated.
 */
package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.doublenineapps.dussehra.photo.frames.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The photo comes in from the gallery or the camera (jobs 6 and 7). */
@RunWith(RobolectricTestRunner.class)
public class PhotoInTest {
    private ActivityController<ImageEditingActivity> controller;
    private ImageEditingActivity activity;
    private ShadowActivity shadow;

    @Before
    public void openEditor() {
        controller = Robolectric.buildActivity(ImageEditingActivity.class).setup();
        activity = controller.get();
        shadow = shadowOf(activity);
    }

    @Test
    public void galleryPickShowsThePickedImageAndACancelledPickShowsTheErrorToast() throws IOException {
        // With storage granted up front, the click goes straight to a pick intent instead of a
        // permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.open_gallery).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File picture = writeImage(new File(activity.getCacheDir(), "picked.png"), 40, 30, Color.RED);
        // The data Uri points at a 40 x 30 PNG in the cache directory, and it is shown at full
        // size with its red fill.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Bitmap shown = shownBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(20, 15));

        activity.findViewById(R.id.open_gallery).performClick();
        // A cancelled pick carries no data, and the editor answers with the error toast.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Error in completing action. Try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryAsksForStorageAndADenialShowsEnableThatAsksAgain() {
        // Request code 2 belongs to the gallery button; a single denied result answers its
        // request.
        denyThenEnable(activity, R.id.open_gallery, 2, PackageManager.PERMISSION_DENIED);
    }

    @Test
    public void cameraShotWrittenToTheProvidedUriIsShownSampledToHalfTheScreenAlsoAfterARecreation() throws IOException {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        activity.findViewById(R.id.open_camera).performClick();
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent carries a content Uri under the package name plus .provider, for the
        // camera app to write to.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals(activity.getPackageName() + ".provider", output.getAuthority());

        // The camera app writes its shot to the file behind the Uri, in external storage's .temp folder.
        File shot = new File(Environment.getExternalStorageDirectory(), ".temp/" + output.getLastPathSegment());
        writeImage(shot, 800, 600, Color.BLUE);
        // RESULT_OK comes with null data, so the shot must be read from the file behind the Uri
        // the editor handed out.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);

        // Half of the 320 x 470 screen is 160 x 235: 600 / 4 would fall below 235, so the sample size is 2.
        Bitmap shown = shownBitmap();
        assertEquals(400, shown.getWidth());
        assertEquals(300, shown.getHeight());

        // The next shot is taken while the editor is recreated, as on a rotation, and must still be shown.
        activity.findViewById(R.id.open_camera).performClick();
        output = shadow.getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(new File(Environment.getExternalStorageDirectory(), ".temp/" + output.getLastPathSegment()),
                80, 60, Color.BLUE);

        // recreate() builds a new activity instance, and the result goes straight to it with
        // request code 1. The check passes only if the new instance still finds the shot it asked
        // for.
        activity = controller.recreate().get();
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        // 80 x 60 needs no sampling against 160 x 235, since 80 / 2 = 40 < 160, so the width stays
        // 80. The absence of a toast shows no error path ran.
        assertEquals(80, shownBitmap().getWidth());
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void cameraWithOnlyStorageGrantedShowsEnableThatAsksAgain() {
        // Request code 123 asks for storage first; granting storage but denying the camera is
        // enough to bring up ENABLE.
        denyThenEnable(activity, R.id.open_camera, 123, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
    }

    /**
     * Presses the button, answers the storage-first permission request that it makes with the results given,
     * and presses the Snackbar's ENABLE, which must ask again for the same permissions with the same request code.
     */
    static void denyThenEnable(Activity activity, int button, int requestCode, int... results) {
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(button).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, results);
        // Runs posted main-thread work so the Snackbar is in the view tree before its action is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView enable = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("ENABLE", enable.getText().toString());
        enable.performClick();
        // A new request object shows that ENABLE asked again rather than the old request being
        // read back; its code and permissions must match the first.
        assertNotSame(request, shadow.getLastRequestedPermission());
        assertEquals(requestCode, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(request.requestedPermissions, shadow.getLastRequestedPermission().requestedPermissions);
    }

    private Bitmap shownBitmap() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_img)).getDrawable()).getBitmap();
    }

    private static File writeImage(File file, int width, int height, int colour) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The format follows the file name: .png writes PNG and any other name writes JPEG,
            // both at quality 100.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG, 100, out);
        }
        // A non-empty file confirms that compress wrote something.
        assertTrue(file.length() > 0);
        return file;
    }
}
