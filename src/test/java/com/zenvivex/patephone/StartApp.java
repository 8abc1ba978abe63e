/*
 * Starts the app under Robolectric for a look at it rather than a check. MainActivity is launched
 * on a 360×640 dp xhdpi screen with native graphics, and the main looper runs for a set time. The
 * decor view is then drawn into a PNG under target, and the view tree is printed with class,
 * resource name and size before the activity is torn down.
 */
package com.zenvivex.patephone;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import com.zenvivex.patephone.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Start" the app under Robolectric: launch MainActivity, let it run for a moment, save a screenshot
 * and print the view tree. Not a *Test, so plain `mvn test` skips it; run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // The system property start.seconds sets the idle time, for example -Dstart.seconds=5,
        // with 2 seconds as the default.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("start.seconds", 2)));
        File png = new File("target/start.png");
        View root = app.get().getWindow().getDecorView();
        // The decor view's size comes from the screen qualifiers in the Config annotation; a zero
        // size would make createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        dump(app.get().getWindow().getDecorView(), "");
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // Runs the rest of the lifecycle so the activity is destroyed properly.
        app.pause().stop().destroy();
    }

    private static void dump(View v, String indent) {
        // Resource ids carry their package in the top byte, while generated ids have 0 there and
        // no entry name, for which getResourceEntryName would throw.
        boolean hasName = v.getId() != View.NO_ID && (v.getId() >>> 24) != 0;  // not a generated id
        String id = hasName ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
