/*
 * Drives the app end to end through Kit. Each test starts a fresh MainActivity, moves between
 * screens by the texts of their buttons, fills dialog fields, then checks Store's saved data or
 * the visible texts. The height-chart tests share the static w, h and f that chartWithRuler sets.
 * wallTap uses them to turn wall metres into picture pixels for a level phone, so chartWithRuler
 * must run before any wallTap. The export tests seed two records, then read the CSV back from the
 * Downloads provider or from the share intent.
 */
package app.measure;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The screens written in the first commit, and the payment handoff, through the app. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The dialog shown last. Each test calls this right after the click that opens the dialog it
     * means.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    @Test public void objectsNewAndEmptyNameRefused() {
        MainActivity a = Kit.start(true).get();
        Kit.click(Kit.root(a), "Objects");
        // An empty name: Positive is pressed with the field untouched, and the object count must
        // not change.
        int before = Store.objects(a).size();
        Kit.click(Kit.root(a), "+ New");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(before, Store.objects(a).size());
        Kit.click(Kit.root(a), "+ New");
        // The dialog's first EditText in pre-order is its name field.
        Kit.find(dialog().getWindow().getDecorView(), EditText.class).setText("My car");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Kit.idle();
        assertTrue(Kit.texts(Kit.root(a)).contains("My car"));
    }

    @Test public void objectsEditThenDelete() {
        MainActivity a = Kit.start(true).get();
        Kit.click(Kit.root(a), "Objects");
        ((View) Kit.text(Kit.root(a), "Bank card").getParent()).performClick();
        Kit.idle();
        List<View> fields = Kit.all(dialog().getWindow().getDecorView());
        // Keeps only the EditTexts, in pre-order. Index 0 is the name and index 1 the height. The
        // width the test expects, 8.6 cm, is never typed, so it comes from the entry as it was.
        fields.removeIf(v -> !(v instanceof EditText));
        ((EditText) fields.get(0)).setText("Card");
        ((EditText) fields.get(1)).setText("6");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Kit.idle();
        assertTrue(Kit.texts(Kit.root(a)).contains("Card\nheight 6 cm   width 8.6 cm"));
        ((View) Kit.text(Kit.root(a), "Card").getParent()).performClick();
        Kit.idle();
        // Neutral deletes the entry. The check that A4 paper is still listed shows that only the
        // edited entry went.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Kit.idle();
        String t = Kit.texts(Kit.root(a));
        assertFalse(t, t.contains("Card\n"));
        assertTrue(t, t.contains("A4 paper"));
    }

    @Test public void forgetCalibration() {
        MainActivity a = Kit.start(true).get();
        // The factor is stored before the settings screen opens, so the screen shows a count of 1.
        Store.addLensFactor(a, 1.02);
        Kit.click(Kit.root(a), "⚙");
        assertTrue(Kit.texts(Kit.root(a)).contains("Calibrated 1 time(s)"));
        Kit.click(Kit.root(a), "Forget the lens calibration");
        assertEquals(0, Store.lensCount(a));
        assertTrue(Kit.texts(Kit.root(a)).contains("Not calibrated"));
    }

    @Test public void calibrationWithTooLittleTiltSaysSo() {
        MainActivity a = Kit.start(true).get();
        Kit.click(Kit.root(a), "⚙");
        Kit.click(Kit.root(a), "Calibrate lens");
        double w = Kit.preview(a).getWidth(), h = Kit.preview(a).getHeight();
        for (int pic = 0; pic < 2; pic++) {
            // Pitches of -5 and -10 degrees, both tilted up and 5° apart, the gap the dialog must
            // report. Each picture is tapped at its centre.
            Kit.tilt(a, Kit.pitchedDown(-5 - pic * 5));
            Kit.click(Kit.root(a), "MEASURE");
            Kit.tap(a, w, h, w / 2, h / 2);
            Kit.click(Kit.root(a), "Use this picture");
        }
        assertTrue(Kit.texts(dialog().getWindow().getDecorView()).contains("only 5° apart"));
    }

    @Test public void vippsOpensWithTheNumberOnTheClipboard() {
        MainActivity a = Kit.start(true).get();
        // The package is installed, and a launcher activity is resolved for it, so the app's
        // launch lookup for that package finds something to start.
        ShadowPackageManager pm = Shadows.shadowOf(a.getPackageManager());
        PackageInfo p = new PackageInfo();
        p.packageName = "no.dnb.vipps";
        pm.installPackage(p);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "no.dnb.vipps";
        ri.activityInfo.name = "no.dnb.vipps.Main";
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("no.dnb.vipps"), ri);
        Kit.click(Kit.root(a), "⚙");
        Kit.click(Kit.root(a), "About");
        // In the About dialog, Negative hands off to the payment app and puts the number on the
        // clipboard; both are checked below.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Kit.idle();
        assertEquals("no.dnb.vipps", Shadows.shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+46701740606", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void heightsPersonAndDeleteAfterConfirm() {
        MainActivity a = Kit.start(true).get();
        // The record is dated now, so its row text is expected to start with "20", which the next
        // click looks for.
        Store.addRecord(a, new Store.Rec("Sam", System.currentTimeMillis(), 123.4, 0.3, ""));
        Kit.click(Kit.root(a), "Heights");
        ((View) Kit.text(Kit.root(a), "Sam").getParent()).performClick();
        Kit.idle();
        ((View) Kit.text(Kit.root(a), "20").getParent()).performClick();
        Kit.idle();
        // Deletion waits for this confirmation; only after Positive must the record list be empty.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Kit.idle();
        assertTrue(Store.records(a).isEmpty());
    }

    /** The chart's picture size and focal length in pixels. */
    static double w, h, f;

    /** Taps the picture at a point side metres beside and up metres high on a wall 1.8 m ahead of a level phone 1.40 m up. */
    static void wallTap(MainActivity a, double side, double up) {
        // A pinhole camera with no pitch: up 1.0 m gives y = h/2 + f*0.4/1.8, about 0.22 f below
        // the centre, and side 0.5 m gives x = w/2 + 0.28 f.
        Kit.tap(a, w, h, w / 2 + f * side / 1.8, h / 2 - f * (up - 1.4) / 1.8);
    }

    /** Starts the height chart on the wall and taps its ruler marks at 1.0 and 1.5 m. */
    static MainActivity chartWithRuler() {
        MainActivity a = Kit.start(true).get();
        Kit.click(Kit.root(a), "Height chart");
        // Level, to match the level-phone model that wallTap assumes.
        Kit.tilt(a, Kit.pitchedDown(0));
        w = Kit.preview(a).getWidth();
        h = Kit.preview(a).getHeight();
        // f comes from Cam for the same preview size, so the taps use the focal length the app
        // itself will use.
        f = Cam.focalPx(Cam.info(a), (int) w, (int) h);
        Kit.click(Kit.root(a), "MEASURE");
        // The ruler marks at 1.0 and 1.5 m. The head height that headGives123 expects depends on
        // them lining up with the chart's reference values.
        wallTap(a, 0, 1.0);
        wallTap(a, 0, 1.5);
        return a;
    }

    /** Taps a head 1.234 m up, 0.5 m beside the ruler, and checks the screen's height. */
    static String headGives123(MainActivity a) {
        wallTap(a, 0.5, 1.234);
        String t = Kit.texts(Kit.root(a));
        // Three roundings are accepted, since integer sizes and float tap coordinates can move the
        // result by 0.1 cm.
        assertTrue(t, t.contains("head 1\n123.4 cm") || t.contains("head 1\n123.3 cm") || t.contains("head 1\n123.5 cm"));
        return t;
    }

    @Test public void heightChartSavesTheHeightForAPerson() {
        MainActivity a = chartWithRuler();
        headGives123(a);
        Kit.click(Kit.root(a), "Save this height for a person");
        List<View> fields = Kit.all(dialog().getWindow().getDecorView());
        fields.removeIf(v -> !(v instanceof EditText));
        ((EditText) fields.get(0)).setText("Sam");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Kit.idle();
        Store.Rec r = Store.records(a).get(0);
        assertEquals("Sam", r.person);
        // The same 0.1 cm rounding as headGives123, plus a hair.
        assertEquals(123.4, r.cm, 0.11);
        // The cursor bar stands beside the text line, also in a field taller than its text.
        EditText refs = Kit.find(Kit.root(a), EditText.class);
        // A field taller than its text, the case the cursor check covers.
        refs.setHeight(120);
        refs.requestFocus();
        Kit.idle();
        float[] bar = new float[2];
        // The overridden drawRect records the top and bottom of the last rectangle drawn, taken to
        // be the cursor bar.
        refs.draw(new Canvas(Bitmap.createBitmap(refs.getWidth(), refs.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawRect(float l, float t, float rr, float b, Paint p) { bar[0] = t; bar[1] = b; }
        });
        // Both sides are sums of top and bottom. The bar's middle must lie within 1 px of the
        // middle of the area between the extended paddings.
        assertEquals(refs.getExtendedPaddingTop() + refs.getHeight() - refs.getExtendedPaddingBottom(), bar[0] + bar[1], 2);
    }

    @Test public void wallPresetSavedLoadedCheckedAndDeleted() {
        MainActivity a = chartWithRuler();
        Kit.click(Kit.root(a), "Save the ruler marks as a wall preset");
        Kit.find(dialog().getWindow().getDecorView(), EditText.class).setText("Hall");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Kit.idle();
        Kit.click(Kit.root(a), "◀ Back");
        Kit.click(Kit.root(a), "MEASURE");
        // A loaded preset shows NOT CHECKED YET. The confirm button must be pressed before the
        // head tap in headGives123 measures from the preset's marks, with no ruler tapped again.
        Kit.click(Kit.root(a), "Wall preset:");
        Kit.pick("Hall");
        assertTrue(Kit.texts(Kit.root(a)).contains("NOT CHECKED YET"));
        Kit.click(Kit.root(a), "The marks sit on the ruler marks: OK");
        headGives123(a);
        Kit.click(Kit.root(a), "Wall preset:");
        // Deletion takes two list dialogs: the menu item, then the preset's name.
        Kit.pick("Delete a preset");
        Kit.pick("Hall");
        assertTrue(Store.presets(a).isEmpty());
        // Marks tapped after Clear and saved as a preset stay where they are when one is touched.
        Kit.click(Kit.root(a), "Clear");
        // The reference heights in cm, matching the marks at 1.0 and 2.0 m. From these, 1.234 m
        // still reads as 123.4 cm.
        Kit.find(Kit.root(a), EditText.class).setText("100, 200");
        wallTap(a, 0, 1.0);
        wallTap(a, 0, 2.0);
        Kit.click(Kit.root(a), "Save the ruler marks as a wall preset");
        Kit.find(dialog().getWindow().getDecorView(), EditText.class).setText("Attic");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Kit.idle();
        // This tap lands on the existing 1.0 m mark. It must neither move it nor add a head, so
        // the head tapped next is still labelled "head 1".
        wallTap(a, 0, 1.0);
        headGives123(a);
    }

    @Test public void lensCalibrationStoresTheFactor() {
        MainActivity a = Kit.start(true).get();
        Kit.click(Kit.root(a), "⚙");
        Kit.click(Kit.root(a), "Calibrate lens");
        double w = Kit.preview(a).getWidth(), h = Kit.preview(a).getHeight();
        // The lens is taken to be 5 % longer than Cam's nominal one. The taps below are placed
        // with that real focal length.
        double real = 1.05 * Cam.focalPx(Cam.info(a), (int) w, (int) h);
        // a far target 8° above the horizon, pictured with the phone 10° up, then 8° down
        for (double down : new double[]{-10, 8}) {
            Kit.tilt(a, Kit.pitchedDown(down));
            Kit.click(Kit.root(a), "MEASURE");
            // The target is 8 + down degrees above the optical axis: down -10 gives tan(-2°), just
            // below the centre, and down 8 gives tan(16°). That is 18° of tilt between the two
            // pictures, unlike the 5° that is refused above.
            Kit.tap(a, w, h, w / 2, h / 2 - real * Math.tan(Math.toRadians(8 + down)));
            Kit.click(Kit.root(a), "Use this picture");
        }
        assertEquals(1, Store.lensCount(a));
        assertEquals(1.05, Store.lensFactor(a), 0.01);
    }

    /** Two heights for Sam, then Heights > Sam > Export and the dialog's item. */
    static MainActivity exportSam(int item) {
        MainActivity a = Kit.start(true).get();
        Store.addRecord(a, new Store.Rec("Sam", 1_700_000_000_000L, 123.4, 0.3, ""));
        Store.addRecord(a, new Store.Rec("Sam", 1_710_000_000_000L, 125.0, 0.4, "shoes, off"));
        Kit.click(Kit.root(a), "Heights");
        ((View) Kit.text(Kit.root(a), "Sam").getParent()).performClick();
        Kit.idle();
        Kit.click(Kit.root(a), "Export");
        // Item 0 saves to Downloads and item 1 shares.
        Shadows.shadowOf(dialog()).clickOnItem(item);
        Kit.idle();
        return a;
    }

    /** The CSV of exportSam's two heights, oldest first. */
    static void assertSamCsv(String csv) {
        // A header plus one row per record. The note holding a comma is quoted, and an empty note
        // leaves a trailing comma.
        String[] lines = csv.split("\n");
        assertEquals("person,date,time,height_cm,margin_cm,note", lines[0]);
        assertEquals(3, lines.length);
        assertTrue(lines[1], lines[1].startsWith("Sam,2023-11-1") && lines[1].endsWith(",123.4,0.3,"));
        assertTrue(lines[2], lines[2].endsWith(",125.0,0.4,\"shoes, off\""));
    }

    @Test public void heightsExportSavesACsvInDownloads() throws Exception {
        MainActivity a = exportSam(0);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertEquals("Saved in Downloads: Measure_heights_Sam_" + day + ".csv", ShadowToast.getTextOfLatestToast());
        // Reads the Downloads item with id 1, which the test expects to be the file it just saved.
        try (InputStream in = a.getContentResolver().openInputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1))) {
            assertSamCsv(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test public void heightsExportSharesTheCsvAsText() {
        MainActivity a = exportSam(1);
        // The started activity wraps the send intent in EXTRA_INTENT, as a chooser does, and the
        // CSV travels as its EXTRA_TEXT.
        Intent send = Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertSamCsv(send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
