/*
 * Drives the editor activity under Robolectric through clicks and synthetic MotionEvents. The
 * frame strip toggles and its taps replace the overlay; sticker taps add layers to main_frm whose
 * cancel buttons remove them; one- and two-finger gestures move, scale and rotate whichever view
 * is touched. Each test builds a fresh activity in openEditor, and the helpers send events through
 * dispatch, then settle the main looper so posted clicks and layouts have run before anything is
 * checked. The last test calls Utils.calculateInSampleSize directly.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.doublenineapps.dussehra.photo.frames.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Frames, stickers and touch gestures on the editor screen (jobs 3, 4 and 5). */
@RunWith(RobolectricTestRunner.class)
public class EditingTest {
    private ImageEditingActivity activity;
    private FrameLayout mainFrm;

    @Before
    public void openEditor() {
        activity = Robolectric.buildActivity(ImageEditingActivity.class).setup().get();
        mainFrm = activity.findViewById(R.id.main_frm);
    }

    @Test
    public void framesButtonTogglesTheStripAndATapPutsThatFrameOverThePhoto() {
        HorizontalListView strip = activity.findViewById(R.id.grid_Frame);
        click(R.id.llFrames);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // The frame strip offers three frames.
        assertEquals(3, strip.getAdapter().getCount());
        click(R.id.llFrames);
        assertEquals(View.GONE, strip.getVisibility());

        click(R.id.llFrames);
        tapItem(strip, 1);
        ImageView frame = activity.findViewById(R.id.iv_frm);
        assertEquals(ImageView.ScaleType.FIT_XY, frame.getScaleType());
        // Frame 1's bitmap must be opaque in the given colour at its corner and transparent at its
        // centre, which assertFrameColour checks.
        assertFrameColour(0xFF2E7D32, frame);
        tapItem(strip, 2);
        assertFrameColour(0xFF6A1B9A, frame);
    }

    @Test
    public void stickersAreAddedWithCancelButtonsThatRemoveThemAndHide() {
        View strip = activity.findViewById(R.id.grid_Sticker);
        click(R.id.llStickers);
        assertEquals(View.VISIBLE, strip.getVisibility());
        View first = addSticker(0);
        // Choosing a sticker hides the strip again.
        assertEquals(View.GONE, strip.getVisibility());
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) first.findViewById(R.id.sticker_iv)).getDrawable()).getBitmap();
        // The sticker image ends up exactly 120 by 120 pixels.
        assertEquals(120, bitmap.getWidth());
        assertEquals(120, bitmap.getHeight());
        click(R.id.llStickers);
        View second = addSticker(1);

        first.findViewById(R.id.cancel_btn).performClick();
        // With the first sticker gone, main_frm has three children and the second sticker is at
        // index 2. So main_frm held two children before any sticker was added: the first went in
        // at index 2 and the second at index 3, then slid down to 2.
        assertEquals(3, mainFrm.getChildCount());
        assertSame(second, mainFrm.getChildAt(2));

        View cancel = second.findViewById(R.id.cancel_btn);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // A touch at (5, 5), away from the centred sticker, hides its cancel button. A touch at
        // the centre shows it again, and opening the frame strip hides it once more.
        touch(mainFrm, 5, 5);
        assertEquals(View.GONE, cancel.getVisibility());
        touch(mainFrm, mainFrm.getWidth() / 2f, mainFrm.getHeight() / 2f);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        click(R.id.llFrames);
        assertEquals(View.GONE, cancel.getVisibility());
    }

    @Test
    public void oneFingerDragsAndTwoFingersPinchAndTwistThePhotoAndASticker() {
        View photo = activity.findViewById(R.id.iv_img);
        // Only the photo is under this point, so a drag from (10, 10) to (40, 25) moves it by (30,
        // 15).
        drag(mainFrm, 10, 10, 40, 25);
        assertEquals(30f, photo.getTranslationX(), 0.01f);
        assertEquals(15f, photo.getTranslationY(), 0.01f);

        float cx = mainFrm.getWidth() / 2f;
        float cy = mainFrm.getHeight() / 2f;
        click(R.id.llStickers);
        View sticker = addSticker(2);
        // The sticker sits at main_frm's centre, so this drag moves only the sticker, by (20,
        // -10), and the photo keeps its translation of 30.
        drag(mainFrm, cx, cy, cx + 20, cy - 10);
        assertEquals(20f, sticker.getTranslationX(), 0.01f);
        assertEquals(-10f, sticker.getTranslationY(), 0.01f);
        assertEquals(30f, photo.getTranslationX(), 0.01f);

        // Follow the sticker's centre, which has moved by (20, -10).
        cx += 20;
        cy -= 10;
        long down = SystemClock.uptimeMillis();
        dispatch(mainFrm, down, MotionEvent.ACTION_DOWN, cx - 20, cy);
        // A second pointer at index 1 lands 40 pixels right of the first, both on the sticker.
        // That gives a span of 40 and an angle of 0.
        dispatch(mainFrm, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - 20, cy, cx + 20, cy);
        // The fingers spread to 80 apart on the same line with the same midpoint. The scale
        // becomes 1 × 80 / 40 = 2, and rotation is unchanged.
        dispatch(mainFrm, down, MotionEvent.ACTION_MOVE, cx - 40, cy, cx + 40, cy);
        assertEquals(2f, sticker.getScaleX(), 0.01f);
        assertEquals(2f, sticker.getScaleY(), 0.01f);
        // The fingers turn vertical and stay 80 apart. The angle goes from 0 to atan2(80, 0) = 90
        // degrees, so rotation gains 90 and scale stays 2.
        dispatch(mainFrm, down, MotionEvent.ACTION_MOVE, cx, cy - 40, cx, cy + 40);
        assertEquals(90f, sticker.getRotation(), 0.01f);
        assertEquals(2f, sticker.getScaleX(), 0.01f);
        // Finger 1 lifts, and the last tracked point becomes finger 0 at (cx, cy - 40). The
        // one-finger move to (cx + 10, cy - 40) then adds 10 to translationX, giving 20 + 10 = 30,
        // while translationY stays at -10.
        dispatch(mainFrm, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx, cy - 40, cx, cy + 40);
        dispatch(mainFrm, down, MotionEvent.ACTION_MOVE, cx + 10, cy - 40);
        dispatch(mainFrm, down, MotionEvent.ACTION_UP, cx + 10, cy - 40);
        assertEquals(30f, sticker.getTranslationX(), 0.01f);
        assertEquals(-10f, sticker.getTranslationY(), 0.01f);
        // The photo beneath was not scaled by the two-finger gesture.
        assertEquals(1f, photo.getScaleX(), 0.01f);
    }

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoKeepingBothSidesAtLeastTheRequestedSize() {
        // For 1000 x 800 against 250 x 200, halving twice gives 250 x 200 and a third halving
        // would give 125 x 100, so the answer is 4. For 1000 x 300 against 100 x 100, 300 / 4 = 75
        // falls short, so the answer is 2. An image smaller than requested stays at 1, and so does
        // a width of 239 against 120, since 239 / 2 = 119.
        assertEquals(4, sampleSize(1000, 800, 250, 200));
        assertEquals(2, sampleSize(1000, 300, 100, 100));
        assertEquals(1, sampleSize(100, 100, 120, 120));
        assertEquals(1, sampleSize(239, 500, 120, 120));
    }

    /**
     * Only outWidth and outHeight are set, as a bounds-only decode would leave them, so no image
     * is needed.
     */
    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return Utils.calculateInSampleSize(options, reqWidth, reqHeight);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Runs the main looper until nothing is left, 16 ms a task, so that layouts and the strip's scrolling
     * finish: the strip's scroll posts itself again until time has passed.
     */
    private static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The cap of 1000 tasks keeps a task that keeps reposting itself from hanging the test.
        for (int task = 0; task < 1000 && !looper.isIdle(); task++) {
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 16);
            looper.runOneTask();
        }
    }

    private View addSticker(int position) {
        int before = mainFrm.getChildCount();
        // The new sticker is appended last, at the index the child count had before the tap.
        tapItem(activity.findViewById(R.id.grid_Sticker), position);
        assertEquals(before + 1, mainFrm.getChildCount());
        View sticker = mainFrm.getChildAt(before);
        settle();
        return sticker;
    }

    /** Taps the strip's item at the given position in the middle of its view, as a finger would. */
    private void tapItem(HorizontalListView strip, int position) {
        settle();
        // Gallery holds children only for laid-out positions, so the index is offset by the first
        // visible position. getChildAt returns null for an item that isn't laid out.
        View item = strip.getChildAt(position - strip.getFirstVisiblePosition());
        touch(strip, item.getLeft() + item.getWidth() / 2f, item.getTop() + item.getHeight() / 2f);
    }

    private static void touch(ViewGroup group, float x, float y) {
        long down = SystemClock.uptimeMillis();
        dispatch(group, down, MotionEvent.ACTION_DOWN, x, y);
        dispatch(group, down, MotionEvent.ACTION_UP, x, y);
        // Settling after the up lets the click the views post run before the caller checks.
        settle();
    }

    private static void drag(ViewGroup group, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        dispatch(group, down, MotionEvent.ACTION_DOWN, fromX, fromY);
        dispatch(group, down, MotionEvent.ACTION_MOVE, toX, toY);
        dispatch(group, down, MotionEvent.ACTION_UP, toX, toY);
    }

    /** Sends one event with a pointer at each (x, y) pair given. */
    private static void dispatch(ViewGroup group, long downTime, int action, float... xy) {
        // Pointer ids follow argument order, and an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags. All are zero except the precisions of 1.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties,
                coords, 0, 0, 1, 1, 0, 0, 0, 0);
        group.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void assertFrameColour(int colour, ImageView frame) {
        Bitmap bitmap = ((BitmapDrawable) frame.getDrawable()).getBitmap();
        assertEquals(colour, bitmap.getPixel(0, 0));
        // The frame's centre must be fully transparent (0), so only its border carries the colour.
        assertEquals(0, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }
}
