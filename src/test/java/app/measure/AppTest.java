/*
 * Robolectric tests that start MainActivity as Android would, drive it through Kit's start, tilt,
 * click, tap and pick helpers, and check screen text, dialogs, toasts, notifications and saved
 * objects. The measuring tests build their taps with pixel from a known scene, so each expected
 * length can be worked out by hand. floorScene is shared by two tests that set the scale in
 * different ways.
 */
package app.measure;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The app's jobs, through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static String dialogText() {
        // With no dialog shown this returns "", so a contains check fails instead of throwing.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return d == null ? "" : Kit.texts(d.getWindow().getDecorView());
    }

    @Test public void startsHomeAndShowsTilt() {
        MainActivity a = Kit.start(true).get();
        // A 20° downward pitch should show as "Camera down 20.0°" once the main looper has run.
        Kit.tilt(a, Kit.pitchedDown(20));
        Kit.idle();
        assertTrue(Kit.text(Kit.root(a), "Camera down 20.0°").isShown());
        assertNotNull(Kit.preview(a).getBitmap());
    }

    @Test public void deniedCameraShowsItsMessage() {
        MainActivity a = Kit.start(false).get();
        // -1 is PackageManager.PERMISSION_DENIED, so the camera request is refused and the preview
        // stays without a bitmap.
        a.onRequestPermissionsResult(11, new String[]{"android.permission.CAMERA"}, new int[]{-1});
        Kit.tilt(a, Kit.pitchedDown(20));
        Kit.idle();
        assertTrue(Kit.text(Kit.root(a), "Camera not allowed").isShown());
        assertNull(Kit.preview(a).getBitmap());
    }

    @Test public void backReturnsHomeThenLeaves() {
        MainActivity a = Kit.start(true).get();
        Kit.click(Kit.root(a), "Objects");
        // The first back leaves Objects for the home screen, and only a second back from home
        // finishes the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(Kit.text(Kit.root(a), "MEASURE").isShown());
        assertFalse(a.isFinishing());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void settingsShowCameraTermsAndAbout() {
        MainActivity a = Kit.start(true).get();
        Kit.click(Kit.root(a), "⚙");
        // Robolectric reports no back camera, so Cam.info returns its 4 mm fallback and
        // Cam.describe prints "no camera found, assumed lens 4.00 mm".
        assertTrue(Kit.texts(Kit.root(a)).contains("no camera found, assumed lens 4.00 mm"));
        assertTrue(Kit.texts(Kit.root(a)).contains("Tilt sensor: gravity sensor."));
        Kit.click(Kit.root(a), "Terms of use");
        assertTrue(dialogText().contains("measure@example.com"));
        // The contact placeholder must have been replaced in the shown terms.
        assertFalse(dialogText().contains("{CONTACT}"));
        Kit.click(Kit.root(a), "About");
        assertTrue(dialogText().contains("Version 1.0"));
        assertTrue(dialogText().contains(a.getString(R.string.about_tagline)));
    }

    @Test public void swishMissingIsSaid() {
        MainActivity a = Kit.start(true).get();
        Kit.click(Kit.root(a), "⚙");
        Kit.click(Kit.root(a), "About");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Kit.idle();
        // No Swish app resolves under Robolectric, and About.tell turns result 1 into this toast.
        assertEquals("Swish is not installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void updateStatusAndItsStoreButton() {
        MainActivity a = Kit.start(true).get();
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, which is the path UpdateCheck.status turns into a toast.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Kit.click(Kit.root(a), "⚙");
        Kit.click(Kit.root(a), "Updates · version 1.0 (1)");
        assertTrue(dialogText().contains(a.getString(R.string.set_update_note)));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Kit.idle();
        assertEquals("No app store is installed.", ShadowToast.getTextOfLatestToast());
        // with a store app that takes market:// links, the app's page opens there
        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=app.measure"));
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "com.example.store";
        ri.activityInfo.name = "com.example.store.Details";
        // Once this resolver is registered, the same button starts the store instead of showing a
        // toast.
        Shadows.shadowOf(a.getPackageManager()).addResolveInfoForIntent(market, ri);
        Kit.click(Kit.root(a), "Updates");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Kit.idle();
        assertEquals("market://details?id=app.measure", Shadows.shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test public void packageReplacedNotifiesAndNextStartShowsIt() {
        Intent i = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage("app.measure");
        // The receiver must be registered for ACTION_MY_PACKAGE_REPLACED, not only callable by
        // hand.
        assertFalse(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(i).isEmpty());
        new UpdateReceiver().onReceive(RuntimeEnvironment.getApplication(), i);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
        // UpdateReceiver sets UpdateCheck.SMALL_ICON to the app's own icon before it posts.
        assertEquals(R.drawable.ic_dot, n.getSmallIcon().getResId());
        // The version saved by afterReplaced is shown once by UpdateCheck.auto at this start.
        Kit.start(true);
        assertTrue(dialogText().contains("Now running version 1.0 (1)"));
    }

    /** Phone 1.50 m up pitched 20° down: taps a floor point 3 m ahead and a Top point 1.20 m above it. */
    static void floorScene(MainActivity a) {
        Kit.tilt(a, Kit.pitchedDown(20));
        double w = Kit.preview(a).getWidth(), h = Kit.preview(a).getHeight();
        Kit.click(Kit.root(a), "MEASURE");
        // The focal length is worked out the same way describe reports it, so the tapped pixels
        // match the app's own camera model.
        double f = Cam.focalPx(Cam.info(a), (int) w, (int) h);
        // At 20° pitch the floor point, 3 m ahead and 1.5 m down, lands about 0.115·f px below
        // centre, and the top, 0.3 m down, about 0.255·f px above it.
        double[] floor = pixel(20, 3, -1.5, w, h, f), top = pixel(20, 3, -0.3, w, h, f);
        Kit.tap(a, w, h, floor[0], floor[1]);
        Kit.click(Kit.root(a), "▲ Top point");
        Kit.tap(a, w, h, top[0], top[1]);
    }

    @Test public void floorModelMeasuresAndSavesAResultAsAnObject() {
        MainActivity a = Kit.start(true).get();
        Store.setPhoneHeight(a, 1.5);
        floorScene(a);
        String t = Kit.texts(Kit.root(a));
        assertTrue(t, t.contains("You → F1"));
        // Rounding of taps to screen pixels can move the last digit, so 2.99 m and 3.01 m are
        // accepted as well.
        assertTrue(t, t.contains("3.00 m") || t.contains("2.99 m") || t.contains("3.01 m"));
        assertTrue(t, t.contains("T1 height\n1.20 m") || t.contains("T1 height\n1.19 m") || t.contains("T1 height\n1.21 m"));
        Kit.click(Kit.root(a), "Save a result as an object");
        Kit.pick("T1 height");
        Kit.pick("Height");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Kit.find(d.getWindow().getDecorView(), EditText.class).setText("Pole");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Kit.idle();
        // The new object is expected as the third saved one.
        Store.Obj pole = Store.objects(a).get(2);
        assertEquals("Pole", pole.name);
        assertEquals(1.2, pole.height, 0.01);
    }

    @Test public void savedObjectGivesTheKnownLength() {
        MainActivity a = Kit.start(true).get();
        Store.setPhoneHeight(a, 1.0);   // wrong on purpose: the door's height must set the scale
        Store.saveObjects(a, Arrays.asList(new Store.Obj("Door", 1.2, 0, 0)));
        // With the phone height at 1.0 instead of 1.5, the floor point alone would read 3 / 1.5 =
        // 2.00 m. The door's 1.2 m height as T1's known height then rescales it back to 3.00 m.
        floorScene(a);
        Kit.click(Kit.root(a), "One length I know");
        Kit.pick("A known height");
        Kit.click(Kit.root(a), "Saved…");
        Kit.pick("Door - height 120 cm");
        String t = Kit.texts(Kit.root(a));
        assertTrue(t, t.contains("120\n"));
        assertTrue(t, t.contains("3.00 m") || t.contains("2.99 m") || t.contains("3.01 m"));
    }

    @Test public void flatReferenceMeasuresThroughTheScreen() {
        MainActivity a = Kit.start(true).get();
        Kit.click(Kit.root(a), "Flat reference");
        Kit.tilt(a, Kit.pitchedDown(0));
        double w = Kit.preview(a).getWidth(), h = Kit.preview(a).getHeight();
        double f = Cam.focalPx(Cam.info(a), (int) w, (int) h);
        Kit.click(Kit.root(a), "MEASURE");
        // a wall 2 m ahead: a 0.50 m reference on the left, then a thing 1 m tall on the right
        for (double[] p : new double[][]{{-0.6, 0}, {-0.1, 0}, {0.4, -0.5}, {0.4, 0.5}})
            Kit.tap(a, w, h, w / 2 + f * p[0] / 2, h / 2 - f * p[1] / 2);
        // Before a length is typed, Geo.flat fails with this message.
        assertTrue(Kit.texts(Kit.root(a)).contains("type the known length between the two ref points"));
        Kit.find(Kit.root(a), EditText.class).setText("50");
        Kit.idle();
        String t = Kit.texts(Kit.root(a));
        // On the plane 1 m ahead the reference spans 0.25, so k = 0.5 / 0.25 = 2. That is the
        // distance, and the upright becomes 2 × 0.5 = 1.00 m.
        assertTrue(t, t.contains("Length 3 → 4\n1.00 m"));
    }

    /** A point forward and up metres from the camera pitched down pDeg, as px of a w x h picture. */
    static double[] pixel(double pDeg, double fwd, double up, double w, double h, double f) {
        double p = Math.toRadians(pDeg);
        // The pitch rotates forward and up into device y and z; z is negative in front because the
        // camera looks along -z.
        double y = fwd * Math.sin(p) + up * Math.cos(p), z = -fwd * Math.cos(p) + up * Math.sin(p);
        // x stays at the centre since every scene point lies straight ahead, and y is the
        // perspective projection f·y/-z measured from the centre.
        return new double[]{w / 2, h / 2 - f * y / -z};
    }
}
