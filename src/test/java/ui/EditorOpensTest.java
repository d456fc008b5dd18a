/*
 * Builds the editor activity under Robolectric twice. The first build uses default preferences and
 * checks the photo views, the button listeners and the hidden strips. The second comes after
 * writing banner flags into the default SharedPreferences and checks which social ids the banner
 * shows.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.doublenineapps.dussehra.photo.frames.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditorOpensTest {
    @Test
    public void editorOpensWithPhotoAreaButtonsAndHiddenStrips() {
        ImageEditingActivity activity = Robolectric.buildActivity(ImageEditingActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.iv_img));
        assertNotNull(activity.findViewById(R.id.iv_frm));
        // A positive width shows that setup() ran layout on the photo area, not only inflation.
        assertTrue(activity.findViewById(R.id.main_frm).getWidth() > 0);
        for (int id : new int[]{R.id.llFrames, R.id.llStickers, R.id.open_gallery, R.id.open_camera,
                R.id.iv_download, R.id.iv_share}) {
            // Each of the six buttons must have a click listener attached.
            assertTrue(activity.findViewById(id).hasOnClickListeners());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.grid_Frame).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.grid_Sticker).getVisibility());
        // With no banner preference set, findViewById finds no banner view in the hierarchy.
        assertEquals(null, activity.findViewById(R.id.id_banner));
    }

    @Test
    public void bannerShowsTheSocialIdsWhoseFlagsAreSet() {
        // commit writes synchronously, so the values are in place before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_banner", true)
                .putBoolean("show_fb", true).putString("fb_id", "fb.com/frames")
                .putBoolean("show_twitter", false).putString("twitter_handle", "@frames")
                .commit();

        ImageEditingActivity activity = Robolectric.buildActivity(ImageEditingActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_banner).getVisibility());
        TextView fb = activity.findViewById(R.id.fb_id);
        assertEquals(View.VISIBLE, fb.getVisibility());
        assertEquals("fb.com/frames", fb.getText().toString());
        // A false show_twitter hides the handle even though a handle string is stored.
        assertEquals(View.GONE, activity.findViewById(R.id.twitter_handle).getVisibility());
    }
}
