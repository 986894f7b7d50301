/*
 * Starts MainActivity under Robolectric with a gravity sensor registered and the camera permission
 * granted or denied, then lets tests reach views by walking the decor view tree depth-first and
 * matching the start of their texts. Clicks, dialog picks and taps all idle the main looper
 * afterwards, so work the app posts has run before the test's next assertion. tilt feeds gravity
 * events stamped from a static clock that only grows. tap turns a pixel of the picture into
 * MarkView coordinates with the same centred fit the view uses.
 */
package app.measure;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Test helper: starts MainActivity as Android would and drives its views by their texts. */
final class Kit {
    private Kit() {}

    /** Starts the app to resumed, with a gravity sensor and with or without the camera permission. */
    static ActivityController<MainActivity> start(boolean camera) {
        Application app = RuntimeEnvironment.getApplication();
        if (camera) Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        else Shadows.shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        SensorManager sm = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        // The gravity sensor is added before setup(), which runs create through resume, so any
        // sensor lookup the activity makes in those calls can find it.
        Shadows.shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    /**
     * Runs the tasks posted to the main looper, including delayed ones that fall due within 150 ms
     * of virtual time.
     */
    static void idle() { ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS); }

    /**
     * Sensor timestamps in nanoseconds. The field is static, so it keeps growing across calls and
     * tests, and timestamps never go back.
     */
    private static long clock;

    /** Sends steady gravity readings: u is world up in device coordinates. */
    static void tilt(Activity a, double[] u) {
        SensorManager sm = (SensorManager) a.getSystemService(Application.SENSOR_SERVICE);
        ShadowSensorManager s = Shadows.shadowOf(sm);
        clock += 1_000_000_000L;   // a new pose, past the 500 ms window of the last one
        // Five readings 10 ms apart. The clock is bumped before each one, so from 0 the first call
        // stamps 1.01 s through 1.05 s. Each reading is u scaled by 9.81: pitchedDown(20) gives
        // about (0, 9.22, 3.36).
        for (int i = 0; i < 5; i++) {
            float[] g = {(float) (9.81 * u[0]), (float) (9.81 * u[1]), (float) (9.81 * u[2])};
            s.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setValues(g)
                    .setSensor(sm.getDefaultSensor(Sensor.TYPE_GRAVITY)).setTimestamp(clock += 10_000_000L).build());
        }
    }

    /** Phone pitched down by deg degrees, not rolled. */
    static double[] pitchedDown(double deg) {
        // deg 0 gives (0, 1, 0), with up along the device's y axis. A negative deg tilts the phone
        // up, since the z part becomes negative.
        double p = Math.toRadians(deg);
        return new double[]{0, Math.cos(p), Math.sin(p)};
    }

    static List<View> all(View v) {
        // Pre-order: the view comes first, then each child's subtree in child order. find and text
        // return the first match in this order.
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        // Only shown TextViews with non-empty text, one per line. Buttons are TextViews too, so
        // their labels appear, and adjacent views come out as "a\nb", which assertions rely on.
        for (View v : all(root))
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
                sb.append(((TextView) v).getText()).append('\n');
        return sb.toString();
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Returns the first view of the type in pre-order, or null when there is none.
        for (View v : all(root)) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    static TextView text(View root, String start) {
        // Unlike texts, this also matches hidden or empty-text views. A miss fails with the whole
        // visible screen text, to help find the wrong label.
        for (View v : all(root))
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
        throw new AssertionError("no view starting with \"" + start + "\" in:\n" + texts(root));
    }

    static void click(View root, String start) { text(root, start).performClick(); idle(); }

    /** Picks the item starting with start in the latest list dialog. */
    static void pick(String start) {
        // Reads only the most recently shown dialog, so the list must be the dialog opened last.
        ShadowAlertDialog d = Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        CharSequence[] items = d.getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().startsWith(start)) { d.clickOnItem(i); idle(); return; }
        throw new AssertionError("no item \"" + start + "\" in " + Arrays.toString(items));
    }

    static PreviewView preview(Activity a) { return find(root(a), PreviewView.class); }

    /** Taps pixel (ix, iy) of the bw x bh picture on the measuring screen's MarkView, through its letterbox fit. */
    static void tap(Activity a, double bw, double bh, double ix, double iy) {
        MarkView mv = find(root(a), MarkView.class);
        // s fits the whole picture inside the view, and the leftover space is split evenly on both
        // sides. A 1080x1920 view and a 1080x1440 picture give s = min(1, 1.33) = 1 and a 240 px
        // top offset, so pixel (540, 720) becomes (540, 960).
        double s = Math.min(mv.getWidth() / bw, mv.getHeight() / bh);
        float vx = (float) (ix * s + (mv.getWidth() - bw * s) / 2), vy = (float) (iy * s + (mv.getHeight() - bh * s) / 2);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart: a tap, not a drag.
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, vx, vy, 0));
        idle();
    }
}
