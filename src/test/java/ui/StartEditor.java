/*
 * Launches the editor under Robolectric with the package's launch intent and draws the decor view
 * into an ARGB bitmap of the window's size. It writes that bitmap as a PNG and prints which
 * activity class the launch intent names. It asserts nothing, so it passes whenever the activity
 * sets up and the file can be written.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test: starts the app as the launcher would, under Robolectric, and writes the whole window to
 * target/editor-screen.png. Run it with: mvn -B test -Dtest=StartEditor
 */
@RunWith(RobolectricTestRunner.class)
public class StartEditor {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is given explicitly and the launch intent only rides along as its
        // intent, so the printed class name is what shows the launcher entry.
        Activity activity = Robolectric.buildActivity(ImageEditingActivity.class, launch).setup().get();
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative, so a target folder must exist under the working directory.
        try (OutputStream out = new FileOutputStream("target/editor-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Editor started from " + launch.getComponent().getClassName()
                + "; its screen is in target/editor-screen.png");
    }
}
