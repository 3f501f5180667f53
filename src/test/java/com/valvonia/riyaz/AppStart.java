/*
 * Starts the app with the account server running, renders the window into a PNG and prints the
 * banner allowance and the screen texts. The decor view is measured only after idle so that the
 * bitmap has the laid-out size.
 */
package com.valvonia.riyaz;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.AccountServer;

/**
 * The README's start command: the real app under Robolectric, its account server stand-in on
 * 127.0.0.1, a screenshot of the first screen in target/start.png and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {
    @Test public void start() throws Exception {
        AccountServer server = AccountServer.start();
        System.out.println("Account server stand-in: " + server.url());
        MainActivity activity = TestApp.start();
        TestApp.idle();
        View root = activity.getWindow().getDecorView();
        // Width and height come from the decor view after layout; a view that has not been laid
        // out would give zero here.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // FileOutputStream does not create the target directory, so it must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: target/start.png\n--- The first screen shows ---\nBanner: "
            + MainActivity.format(activity.allowance.remaining(activity.identity())) + " daily free\n" + TestApp.screen(activity));
        server.stop();
    }
}
