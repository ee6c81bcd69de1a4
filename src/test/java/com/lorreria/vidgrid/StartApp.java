package com.lorreria.vidgrid;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as the phone would, on the pictures and videos of the folder -Dmedia names:
 * mvn test -Dtest=StartApp -Dmedia=DIR. Each screen it reaches is written as a PNG under
 * target/screens when it opens and when it has run -Dseconds (30) or opened the next one, and the
 * screen showing is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private int shots;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.installFfmpeg(app);
        Phone.mediaStore(app, new File(System.getProperty("media")));

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            final Activity activity = controller.get();
            final ShadowActivity shadow = Shadow.extract(activity);
            shoot(activity);
            // The screen runs until it opens the next one or its work settles.
            final long screenMs = 1000 * Long.parseLong(System.getProperty("seconds", "30"));
            final long end = System.currentTimeMillis() + screenMs;
            final Intent[] next = new Intent[1];
            Phone.loopUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    next[0] = shadow.getNextStartedActivity();
                    return next[0] != null || System.currentTimeMillis() > end;
                }
            }, screenMs + 1000);
            shoot(activity);
            intent = next[0];
        }
    }

    private void shoot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File file = new File("target/screens", String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + activity.getClass().getSimpleName() + ": " + file);
    }
}
