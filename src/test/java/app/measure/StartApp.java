package app.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The README's start command: builds the real MainActivity under Robolectric, the app's host here,
 * brings it to resumed and writes what the screen shows to target/start (screen.txt and
 * screen.png). -Dcamera=denied starts it without the camera permission.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        MainActivity a = Kit.start(!"denied".equals(System.getProperty("camera"))).get();
        View root = Kit.root(a);
        File dir = new File("target/start");
        dir.mkdirs();
        String texts = Kit.texts(root);
        Files.write(new File(dir, "screen.txt").toPath(), texts.getBytes(StandardCharsets.UTF_8));
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(texts + "-> " + dir.getAbsolutePath());
    }
}
