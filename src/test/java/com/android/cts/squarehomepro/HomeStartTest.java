package com.android.cts.squarehomepro;

import static org.junit.Assert.assertTrue;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the home activity through the real Application and manifest and writes target/home.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", application = Application.class)
public class HomeStartTest {
    @Test
    public void homeStarts() throws Exception {
        // The program's own Application, as the manifest names it; run again after dropping what an
        // earlier test in this JVM left in static fields.
        TestApplication.forgetStatics();
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settle.run();
        assertTrue(activity.getPageCount() > 0);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/home.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
