/*
 * Runs a camera measuring app as one activity that swaps whole screens inside a single host frame:
 * home (live preview, tilt overlay, mode chips), saved objects, settings, and the measuring
 * screen. Pressing MEASURE freezes the preview bitmap together with the current tilt vector and a
 * focal length in pixels into a Geo.Frame, and hands it to MeasureScreen. A two-picture lens
 * calibration wizard reuses that path, tracked by calibStep, and stores a correction factor that
 * later frames multiply in. While the activity is resumed, a main-thread handler refreshes the
 * status line and redraws the overlay every 120 ms. onCreate must build the host and the home
 * screen before starting the camera, because startCamera attaches to the preview view that
 * buildHome creates.
 */
package app.measure;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.view.CameraController;
import androidx.camera.view.LifecycleCameraController;
import androidx.camera.view.PreviewView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Owns the tilt source, the camera controller and the calibration state, and rebuilds every screen
 * except home each time it is shown.
 */
public class MainActivity extends ComponentActivity {

  /**
   * Tilt source: now() returns the tilt vector u, or null until a reading exists, and jitterDeg()
   * gives how much it is shaking in degrees.
   */
  private Tilt tilt;
  /**
   * Read once in onCreate, then combined with each bitmap's width and height to get the nominal
   * focal length in pixels.
   */
  private Cam.Info camInfo;

  private FrameLayout host;
  /**
   * The view currently inside host; back handling compares it with home.
   */
  private View current;
  private View home;
  private TextView status, banner, hint;
  private TextView modeFloor, modeFlat, modeHeight;
  /**
   * FLOOR, FLAT or HEIGHT; setMode never sets CAL, which is passed to MeasureScreen and helpFor
   * only for calibration pictures.
   */
  private int modeSel = MeasureScreen.FLOOR;
  private Overlay overlay;
  private PreviewView preview;
  private LifecycleCameraController cam;
  /**
   * Set before the try block, so a second call does nothing, even when the first attempt threw.
   */
  private boolean camStarted;

  /**
   * Request code matched in onRequestPermissionsResult.
   */
  private static final int REQ_CAM = 11;

  // calibration wizard
  private int calibStep = 0;           // 0 = none, 1 = first picture, 2 = second picture
  /**
   * First calibration picture's frame and the pixel tapped on it, kept until the second picture is
   * tapped.
   */
  private Geo.Frame calibFrame1;
  private double calibX1, calibY1;

  /**
   * Main-thread handler shared by the status tick and the capture retries; onDestroy clears
   * everything it still holds.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Posted in onResume and removed in onPause, then it reposts itself, so it runs only while the
   * activity is in the foreground.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      double[] u = tilt.now();
      // Until the camera has started, the status line keeps the camera's own message.
      if (camStarted && u == null) {
        status.setText(tilt.available() ? "Waiting for the tilt sensor..."
          : "This phone has no tilt sensor: the app cannot measure.");
      } else if (camStarted) {
        // The value is clamped to [-1, 1] because rounding can push it just outside, and asin
        // would then return NaN; for example u[2] = -0.5 gives asin(0.5) = 30°, shown as "up
        // 30.0°".
        double pitch = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -u[2]))));
        // Roll around the lens axis from the first two components; for example u[0] = 0 gives 0°,
        // and u[0] = u[1] > 0 gives 45°.
        double roll  = Math.toDegrees(Math.atan2(u[0], u[1]));
        // The 0.25° threshold here is the same one capture uses, so "steady" means MEASURE will
        // not wait.
        double j = tilt.jitterDeg();
        status.setText(String.format(Locale.US,
          "Camera %s%.1f° · roll %.1f° · %s   [%s]",
          pitch >= 0 ? "up " : "down ", Math.abs(pitch), roll,
          j < 0.25 ? "steady ●" : "hold still ○",
          Store.lensCount(MainActivity.this) > 0 ? "lens calibrated" : "lens not calibrated"));
        status.setTextColor(j < 0.25 ? Ui.GOOD : Ui.WARN);
      }
      // The overlay redraws the horizon from a fresh tilt reading on every tick.
      overlay.invalidate();
      ui.postDelayed(this, 120);
    }
  };

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    tilt = new Tilt(this);
    camInfo = Cam.info(this);

    buildHost();
    home = buildHome();
    show(home);

    // On any screen other than home, back returns home; on home the callback disables itself and
    // re-dispatches, so the dispatcher falls through to the default back handling, then enables
    // itself again for when the app comes back from the background.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        if (current != home) goHome();
        else { setEnabled(false); getOnBackPressedDispatcher().onBackPressed(); setEnabled(true); }
      }
    });

    // Either path ends in startCamera: directly when permission is already granted, otherwise from
    // the permission result.
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera();
    else requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAM);
  }

  @Override protected void onStart() {
    super.onStart();
    UpdateCheck.auto(this);
  }

  @Override protected void onResume() {
    super.onResume();
    // The sensor, the keep-awake flag and the tick start here and are undone in onPause in the
    // same order.
    tilt.start();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    ui.post(tick);
  }

  @Override protected void onPause() {
    super.onPause();
    tilt.stop();
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    ui.removeCallbacks(tick);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Also drops any pending capture retry, which would otherwise run after the activity is gone.
    ui.removeCallbacksAndMessages(null);
  }

  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    super.onRequestPermissionsResult(code, perms, res);
    if (code == REQ_CAM) {
      // An empty result array arrives when the request is interrupted; it is treated as a denial.
      if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) startCamera();
      else status.setText("Camera not allowed - the app needs the camera to measure.");
    }
  }

  // ---------------- navigation ----------------

  private void buildHost() {
    host = new FrameLayout(this);
    host.setBackgroundColor(Ui.BG);
    // Pads the host by the system bars, and from API 30 also by the keyboard, then consumes the
    // insets so the child screens do not pad again.
    host.setOnApplyWindowInsetsListener((v, in) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets s = in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        v.setPadding(s.left, s.top, s.right, s.bottom);
        return WindowInsets.CONSUMED;
      }
      // Before API 30 the older system-window inset getters give the same padding, without the
      // keyboard type.
      v.setPadding(in.getSystemWindowInsetLeft(), in.getSystemWindowInsetTop(),
                   in.getSystemWindowInsetRight(), in.getSystemWindowInsetBottom());
      return in.consumeSystemWindowInsets();
    });
    setContentView(host);
  }

  /**
   * host holds one child at a time; the old screen is dropped, so every screen except home is
   * rebuilt when shown again.
   */
  void show(View v) {
    host.removeAllViews();
    host.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                 FrameLayout.LayoutParams.MATCH_PARENT));
    current = v;
  }

  /**
   * The banner is refreshed because calibStep may have changed while another screen was shown.
   */
  void goHome() { show(home); updateBanner(); }

  // ---------------- home screen ----------------

  private View buildHome() {
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setBackgroundColor(Ui.BG);

    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 2));
    TextView title = Ui.text(this, "Measure", 20, Ui.TXT);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    // Weight 1 with zero width lets the title take the free space and pushes the buttons to the
    // right.
    bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    bar.addView(Ui.button(this, "Heights", v -> show(History.list(this))),
      Ui.lp(this, ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 40), 0, 2));
    // Objects and Settings build a new view on each press, so they show current stored values.
    bar.addView(Ui.button(this, "Objects", v -> show(buildObjects())),
      Ui.lp(this, ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 40), 0, 2));
    bar.addView(Ui.button(this, "⚙", v -> show(buildSettings())),
      Ui.lp(this, ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 40), 0, 2));
    // Help follows the selected mode chip, so it never shows the calibration text.
    bar.addView(Ui.button(this, "?", v -> helpFor(modeSel)),
      Ui.lp(this, ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 40), 0, 2));
    col.addView(bar);

    // preview + overlay inside an aspect frame
    Ui.Aspect frame = new Ui.Aspect(this);
    frame.setBackgroundColor(Color.BLACK);
    preview = new PreviewView(this);
    // COMPATIBLE uses a TextureView, and FIT_CENTER shows the whole camera frame without cropping.
    preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
    preview.setScaleType(PreviewView.ScaleType.FIT_CENTER);
    frame.addView(preview);
    overlay = new Overlay();
    // Added after the preview, so it draws on top of it.
    frame.addView(overlay);
    // Zero height with weight 1 gives the camera frame all the vertical space the other rows
    // leave.
    col.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    // live status + banner
    status = Ui.text(this, "Starting camera...", 12, Ui.DIM);
    status.setPadding(Ui.dp(this, 10), Ui.dp(this, 3), Ui.dp(this, 10), 0);
    col.addView(status);
    banner = Ui.text(this, "", 14, Ui.WARN);
    banner.setPadding(Ui.dp(this, 10), Ui.dp(this, 2), Ui.dp(this, 10), 0);
    col.addView(banner);

    // mode chips
    LinearLayout modes = new LinearLayout(this);
    modes.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), 0);
    modeFloor = Ui.button(this, "Floor model", v -> setMode(MeasureScreen.FLOOR));
    modeFlat = Ui.button(this, "Flat reference", v -> setMode(MeasureScreen.FLAT));
    modeHeight = Ui.button(this, "Height chart", v -> setMode(MeasureScreen.HEIGHT));
    modes.addView(modeFloor, Ui.lp(this, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 3));
    modes.addView(modeFlat, Ui.lp(this, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 3));
    modes.addView(modeHeight, Ui.lp(this, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 3));
    col.addView(modes);

    hint = Ui.text(this, "", 12, Ui.DIM);
    hint.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
    col.addView(hint);

    TextView go = Ui.button(this, "MEASURE  (freeze the picture)", Ui.ACCENT, v -> capture());
    go.setTextSize(18);
    go.setTypeface(Typeface.DEFAULT_BOLD);
    col.addView(go, Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 54), 0, 8));

    // Must run last, since setMode writes to hint and all three chips, which exist only after the
    // lines above.
    setMode(MeasureScreen.FLOOR);
    return col;
  }

  /**
   * Only restyles the chips and changes the hint; the mode takes effect at the next capture
   * through modeSel.
   */
  private void setMode(int m) {
    modeSel = m;
    modeFloor.setBackground(Ui.round(this, m == MeasureScreen.FLOOR ? Ui.ACCENT : Ui.CHIP, 10));
    modeFlat.setBackground(Ui.round(this, m == MeasureScreen.FLAT ? Ui.ACCENT : Ui.CHIP, 10));
    modeHeight.setBackground(Ui.round(this, m == MeasureScreen.HEIGHT ? Ui.ACCENT : Ui.CHIP, 10));
    modeFloor.setTextSize(14); modeFlat.setTextSize(14); modeHeight.setTextSize(14);
    hint.setText(m == MeasureScreen.HEIGHT
      ? "Height chart: someone standing against a ruler on the wall (a growth chart). Gives the height to the millimetre-ish, with a ± margin, and saves it with name and date."
      : m == MeasureScreen.FLOOR
      ? "Floor model: distances on the floor/ground and heights of things standing on it. Needs ONE length you know (your phone height, a door, a width)."
      : "Flat reference: a wall or the side of something that faces you. Needs ONE length you know in the picture (a card, a door ...).");
  }

  private void updateBanner() {
    // The text follows calibStep: 1 and 2 guide the wizard, and 0 clears the banner.
    if (calibStep == 1) banner.setText("Lens calibration 1/2: aim at a FAR target (30 m+), put it in the UPPER part of the picture, hold still, press MEASURE.");
    else if (calibStep == 2) banner.setText("Lens calibration 2/2: tilt the phone UP/DOWN (do not walk) so the SAME target is in the LOWER part, then MEASURE.");
    else banner.setText("");
  }

  // ---------------- camera ----------------

  private void startCamera() {
    if (camStarted) return;
    camStarted = true;
    try {
      cam = new LifecycleCameraController(this);
      cam.setCameraSelector(CameraSelector.DEFAULT_BACK_CAMERA);
      cam.setEnabledUseCases(LifecycleCameraController.IMAGE_CAPTURE);
      // 4:3 preview target; the settings description uses the matching 1080×1440 size.
      cam.setPreviewTargetSize(new CameraController.OutputSize(AspectRatio.RATIO_4_3));
      preview.setController(cam);
      // Binds to the activity lifecycle, so the camera opens and closes with it, without explicit
      // calls in onPause or onResume.
      cam.bindToLifecycle(this);
      // start unzoomed
      cam.setZoomRatio(1f);
    } catch (Exception e) {
      // Any setup failure is shown in the status line, and camStarted stays true, so it is not
      // retried.
      status.setText("Camera problem: " + e.getMessage());
    }
  }

  private void capture() { capture(0); }

  /**
   * While jitter is above 0.25°, this retries every 100 ms with waited growing by 100; at waited =
   * 2000, after 20 retries, it captures anyway and passes the jitter it saw on to MeasureScreen.
   */
  private void capture(int waited) {
    // The tilt is read again on each retry, so the frame carries the reading taken when the
    // picture is frozen.
    double[] u = tilt.now();
    if (u == null) { Toast.makeText(this, "No tilt reading yet.", Toast.LENGTH_SHORT).show(); return; }
    double j = tilt.jitterDeg();
    if (j > 0.25 && waited < 2000) {
      status.setText("Hold still...");
      ui.postDelayed(() -> capture(waited + 100), 100);
      return;
    }
    // null when the preview is not streaming yet.
    Bitmap bmp = preview.getBitmap();
    if (bmp == null) { Toast.makeText(this, "The camera is not ready yet.", Toast.LENGTH_SHORT).show(); return; }
    double nominal = Cam.focalPx(camInfo, bmp.getWidth(), bmp.getHeight());
    boolean calib = calibStep > 0;
    // Calibration pictures use the bare nominal focal length so the solved factor is relative to
    // it; normal pictures use nominal × stored factor, for example 1000 px × 1.02 = 1020 px.
    Geo.Frame fr = new Geo.Frame(bmp.getWidth(), bmp.getHeight(),
      calib ? nominal : nominal * Store.lensFactor(this), u);

    MeasureScreen ms;
    if (calib) {
      String h = calibStep == 1 ? "Tap the far target. Put it in the UPPER part of the picture for this first picture."
                                : "Tap the SAME target again (now it should be in the LOWER part of the picture).";
      // In calibration the screen runs in CAL mode and reports the tapped point to
      // calibrationPicture; normal measuring passes no tap callback.
      ms = new MeasureScreen(this, MeasureScreen.CAL, bmp, fr, j, h, this::goHome, this::calibrationPicture);
    } else {
      ms = new MeasureScreen(this, modeSel, bmp, fr, j, "", this::goHome, null);
    }
    show(ms.view());
  }

  /** Called with the tapped target of each calibration picture. */
  private void calibrationPicture(Geo.Frame fr, double x, double y) {
    // The first picture is only stored and the wizard moves to step 2; nothing is solved until the
    // second tap.
    if (calibStep == 1) {
      calibFrame1 = fr; calibX1 = x; calibY1 = y;
      calibStep = 2;
      goHome();
      return;
    }
    // Needs at least 15° between the two tilts; if less, calibStep stays 2 and the first picture
    // is kept, so only the second picture is retaken.
    double diff = Geo.tiltDifferenceDeg(calibFrame1.u, fr.u);
    if (diff < 15) {
      goHome();
      alert("Tilt more", String.format(Locale.US,
        "The two pictures were only %.0f° apart. Tilt the phone up or down so the target moves from the top to the bottom of the picture (at least 15°), without walking, then press MEASURE again.", diff));
      return;
    }
    double f = Geo.solveLensFactor(calibFrame1, calibX1, calibY1, fr, x, y);
    // The step is reset before the result is checked, so a rejected solution restarts the wizard
    // from Settings.
    calibStep = 0;
    goHome();
    // Accepted only between 0.8 and 1.25, so a solution more than 20 % shorter or 25 % longer is
    // refused.
    if (Double.isNaN(f) || f < 0.8 || f > 1.25) {
      alert("Calibration failed", "The two pictures do not fit together (the target moved, or was not the same point, or it was too close). Try again with a far target.");
      return;
    }
    // Each accepted run is added to the stored ones, and lensFactor returns their average, as the
    // message says.
    Store.addLensFactor(this, f);
    // For f = 1.03 this reads "3.0 % longer … factor 1.0300"; for f = 0.97 it reads "3.0 %
    // shorter"; lensCount already includes the run just added.
    alert("Lens calibrated", String.format(Locale.US,
      "Your lens is %.1f %% %s than the phone's own numbers said (factor %.4f). Tilt used: %.0f°.\n" +
      "Calibrations stored: %d (the average is used; 2-3 runs are better than one).",
      Math.abs(f - 1) * 100, f >= 1 ? "longer" : "shorter", f, diff, Store.lensCount(this)));
  }

  // ---------------- dialogs ----------------

  void alert(String title, String msg) {
    // The OK button has no listener, so it only dismisses the dialog.
    new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
      .setPositiveButton(R.string.ok, null).show();
  }

  /**
   * HEIGHT gives the height chart text, FLAT flat reference, CAL lens calibration, and every other
   * value, including FLOOR, the floor model.
   */
  void helpFor(int mode) {
    String t;
    if (mode == MeasureScreen.HEIGHT) t =
      "HEIGHT CHART\n\n" +
      "For measuring a person against a ruler or growth chart on the wall.\n\n" +
      "FIRST TIME (about a minute):\n" +
      "1. Let the person stand with back and head against the wall, next to the ruler. Stand 1.5-2 m away and hold the phone at the HEAD'S HEIGHT. Press MEASURE.\n" +
      "2. In the box 'What the ruler marks read' type the cm of the marks you will tap near the head, for example: 100, 110, 120, 130, 140, 150.\n" +
      "3. Zoom in and tap those marks on the ruler, in the same order. Drag a marker if it is not exactly on the mark.\n" +
      "4. Tap the TOP OF THE HEAD on the picture. The height appears with a ± margin.\n" +
      "5. Press 'Save the ruler marks as a wall preset' and give it a name.\n\n" +
      "NEXT TIME: choose 'Wall preset' and the saved name: all the ruler marks appear, but in the place they had in the EARLIER picture, so they are always a little off. Zoom out, drag the LOWEST ruler mark onto its real place on the ruler, then the HIGHEST one: all the others follow. Check that every mark sits on its ruler mark, press OK, and only then tap the top of the head. No height is shown before you press OK. If the marks do not line up like a straight ruler the app says so. A preset works best if the phone is in the same place each time (lean it on a shelf or use a tripod).\n\n" +
      "SAVE: 'Save this height for a person': name, date, note. The Heights button on the first screen shows the curve and exports a CSV file for Python.\n\n" +
      "The wall must be flat and the ruler hung straight up (a few degrees crooked is fine). The tilt of your phone is corrected; stand roughly square to the wall. The head must touch the wall.";
    else if (mode == MeasureScreen.FLAT) t =
      "FLAT REFERENCE\n\n" +
      "For something flat that faces you: a wall, a door, the side of a car.\n\n" +
      "1. Stand square in front of it and press MEASURE.\n" +
      "2. Tap the two ends of something you KNOW the length of (a bank card, a door, a car's known width) and type that length.\n" +
      "3. Tap the two ends of what you want to measure (as many pairs as you like).\n\n" +
      "The tilt of the phone is corrected, but you must stand square to the wall (a few degrees is fine and is part of the margin). Both things must lie in the same flat surface.";
    else if (mode == MeasureScreen.CAL) t =
      "LENS CALIBRATION\n\n" +
      "Phones do not tell the exact focal length. Two pictures of the same FAR target (30 m or more) taken with different tilts fix it: the target must have the same elevation in both, so the tilt sensor can tell the exact lens.\n\n" +
      "Do not walk between the pictures, only tilt the phone. Repeat 2-3 times; the average is used.";
    else t =
      "FLOOR MODEL\n\n" +
      "Measures on the floor or ground, using the phone's tilt sensor and ONE length you know.\n\n" +
      "1. Press MEASURE (hold still a moment).\n" +
      "2. Tap points where things meet the floor (● Floor point): the foot of a wall, a door sill, where a tyre touches the ground. Floor points must be below the yellow horizon line.\nTap the line where the floor meets the wall (not the top of the skirting board: 10 cm too high looks like 7 % too far at 8 m).\n" +
      "3. For a height choose ▲ Top point and tap the top of what stands on a floor point (a door's top edge, a tree top). The app picks the floor point it stands straight above; you can change that in the list below the picture.\n" +
      "4. Tell the app one length you know: your phone's height above the floor, OR a real height (a door, a saved object), OR a real width on the floor.\n\n" +
      "You get: distance from you to each floor point, distance between floor points (a room's depth or width), heights. Each number has a ± margin.\n\n" +
      "Door idea: stand outside a room so the door frame is in the picture. Mark the door sill (Floor), the door top (Top, above it) and where the far wall meets the floor (Floor). Choose 'A known height' and type the door's height: the app gives the distance to the far wall without knowing your own height.\n\n" +
      "Tips: zoom into the picture with two fingers and drag markers for precision; far points are less certain (see the ±).";
    alert("How it works", t);
  }

  /** Lets you choose a saved object's length as the known length. */
  void pickObject(Consumer<Double> out) {
    // Each saved object gives one entry for each positive measure, so an object with height and
    // width gives two entries; names and vals stay index-aligned, so the picked row w maps to
    // vals[w].
    List<Store.Obj> all = Store.objects(this);
    ArrayList<String> names = new ArrayList<>();
    ArrayList<Double> vals = new ArrayList<>();
    for (Store.Obj o : all) {
      if (o.height > 0) { names.add(o.name + " - height " + Ui.cm(o.height) + " cm"); vals.add(o.height); }
      if (o.width > 0)  { names.add(o.name + " - width " + Ui.cm(o.width) + " cm");   vals.add(o.width); }
      if (o.length > 0) { names.add(o.name + " - length " + Ui.cm(o.length) + " cm"); vals.add(o.length); }
    }
    // With nothing to offer, out is never called.
    if (names.isEmpty()) {
      Toast.makeText(this, "No saved objects yet (Objects button on the first screen).", Toast.LENGTH_LONG).show();
      return;
    }
    new AlertDialog.Builder(this).setTitle("Use the length of…")
      .setItems(names.toArray(new String[0]), (d, w) -> out.accept(vals.get(w)))
      .show();
  }

  /**
   * Rebuilt from Store on each show; tapping a row opens the editor for that object.
   */
  private View buildObjects() {
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setBackgroundColor(Ui.BG);
    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
    bar.addView(Ui.button(this, "◀ Back", v -> goHome()),
      Ui.lp(this, ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 40), 0, 2));
    TextView title = Ui.text(this, "Saved objects", 18, Ui.TXT);
    title.setTypeface(Typeface.DEFAULT_BOLD); title.setGravity(Gravity.CENTER);
    bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    bar.addView(Ui.button(this, "+ New", Ui.ACCENT, v -> editObject(null)),
      Ui.lp(this, ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 40), 0, 2));
    col.addView(bar);

    TextView info = Ui.text(this, "Things whose measures you know: use them as the known length when measuring, or save results here (e.g. your car).", 12, Ui.DIM);
    info.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 6));
    col.addView(info);

    ScrollView sv = new ScrollView(this);
    LinearLayout list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    list.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), Ui.dp(this, 16));
    for (Store.Obj o : Store.objects(this)) {
      StringBuilder sb = new StringBuilder();
      if (o.height > 0) sb.append("height ").append(Ui.cm(o.height)).append(" cm   ");
      if (o.width > 0)  sb.append("width ").append(Ui.cm(o.width)).append(" cm   ");
      if (o.length > 0) sb.append("length ").append(Ui.cm(o.length)).append(" cm");
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.VERTICAL);
      row.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
      row.setBackground(Ui.round(this, Ui.CARD, 10));
      TextView n = Ui.text(this, o.name, 17, Ui.TXT); n.setTypeface(Typeface.DEFAULT_BOLD);
      row.addView(n);
      // trim drops the spaces that follow the last measure.
      row.addView(Ui.text(this, sb.toString().trim(), 14, Ui.DIM));
      row.setOnClickListener(v -> editObject(o));
      list.addView(row, Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4));
    }
    sv.addView(list);
    col.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    return col;
  }

  /**
   * Shared by "+ New" (existing null) and row taps; measures appear in cm and are stored in metres
   * through cmToM.
   */
  private void editObject(Store.Obj existing) {
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), 0);
    EditText name = Ui.line(this, existing == null ? "" : existing.name, "Name, e.g. My car");
    EditText h = Ui.number(this, existing != null && existing.height > 0 ? Ui.cm(existing.height) : "", "height (cm)");
    EditText w = Ui.number(this, existing != null && existing.width > 0 ? Ui.cm(existing.width) : "", "width (cm)");
    EditText l = Ui.number(this, existing != null && existing.length > 0 ? Ui.cm(existing.length) : "", "length (cm)");
    for (View v : new View[]{name, h, w, l}) box.addView(v, Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3));

    AlertDialog.Builder b = new AlertDialog.Builder(this)
      .setTitle(existing == null ? "New object" : "Edit object")
      .setView(box)
      .setPositiveButton("Save", (d, x) -> {
        String n = name.getText().toString().trim();
        // An empty name leaves the stored list untouched while the dialog still closes.
        if (n.isEmpty()) return;
        List<Store.Obj> all = Store.objects(this);
        Store.Obj o = existing;
        if (o == null) { o = new Store.Obj(n, 0, 0, 0); all.add(o); }
        else for (Store.Obj k : all) if (k.name.equals(existing.name)) o = k;
        o.name = n;
        // A blank or non-positive field becomes 0, which the rest of the code treats as "not set".
        o.height = cmToM(h); o.width = cmToM(w); o.length = cmToM(l);
        Store.saveObjects(this, all);
        show(buildObjects());
      })
      .setNegativeButton("Cancel", null);
    if (existing != null) {
      b.setNeutralButton("Delete", (d, x) -> {
        List<Store.Obj> all = Store.objects(this);
        // Removes every stored object with that name, not just one.
        all.removeIf(k -> k.name.equals(existing.name));
        Store.saveObjects(this, all);
        show(buildObjects());
      });
    }
    b.show();
  }

  /**
   * Parses centimetres into metres; for example "180" gives 1.8, and "", a NaN result, "0" or "-5"
   * give 0.
   */
  private static double cmToM(EditText e) {
    double v = Ui.parse(e.getText().toString());
    return Double.isNaN(v) || v <= 0 ? 0 : v / 100.0;
  }

  private View buildSettings() {
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setBackgroundColor(Ui.BG);
    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
    bar.addView(Ui.button(this, "◀ Back", v -> goHome()),
      Ui.lp(this, ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 40), 0, 2));
    TextView title = Ui.text(this, "Settings", 18, Ui.TXT);
    title.setTypeface(Typeface.DEFAULT_BOLD); title.setGravity(Gravity.CENTER);
    bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    col.addView(bar);

    ScrollView sv = new ScrollView(this);
    LinearLayout c = new LinearLayout(this);
    c.setOrientation(LinearLayout.VERTICAL);
    c.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 20));

    c.addView(Ui.text(this, "My phone height when I measure (cm)", 14, Ui.TXT));
    c.addView(Ui.text(this, "Camera height above the floor when you hold the phone up to measure. Measure it once with a tape: it matters.", 12, Ui.DIM));
    EditText phoneHeight = Ui.number(this, Ui.cm(Store.phoneHeight(this)), "cm");
    phoneHeight.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int b, int cc) {}
      public void onTextChanged(CharSequence s, int a, int b, int cc) {}
      public void afterTextChanged(Editable s) {
        double v = Ui.parse(s.toString());
        // Saved on every edit that parses; text that parses to NaN, such as an empty field, keeps
        // the last saved height. For example "145" stores 1.45 m.
        if (!Double.isNaN(v)) Store.setPhoneHeight(MainActivity.this, v / 100.0);
      }
    });
    c.addView(phoneHeight, Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3));

    c.addView(Ui.text(this, "\nLens", 14, Ui.TXT));
    int n = Store.lensCount(this);
    c.addView(Ui.text(this, n == 0 ? "Not calibrated: the maths trusts the phone's own lens numbers (about ±3 % uncertainty)."
      : String.format(Locale.US, "Calibrated %d time(s), factor %.4f (about ±1 %% uncertainty).", n, Store.lensFactor(this)),
      12, n == 0 ? Ui.WARN : Ui.GOOD));
    TextView cal = Ui.button(this, "Calibrate lens (2 pictures of a far target)", Ui.ACCENT, v -> {
      // Clears any earlier first picture, so the wizard always starts at step 1; goHome then shows
      // the step-1 banner.
      calibStep = 1; calibFrame1 = null; goHome();
      alert("Lens calibration", "You need a FAR target (30 m or more): a chimney, a pole top, a distant roof corner.\n\n" +
        "Picture 1: target in the UPPER part of the picture.\nPicture 2: tilt the phone (do not walk) so the same target is in the LOWER part.\n\n" +
        "Follow the yellow text on the first screen.");
    });
    c.addView(cal, Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3));
    // The screen is rebuilt so the calibration count and factor text update.
    c.addView(Ui.button(this, "Forget the lens calibration", v -> { Store.clearLens(this); show(buildSettings()); }),
      Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3));

    c.addView(Ui.text(this, Cam.describe(camInfo, 1080, 1440) + "\nTilt sensor: " + tilt.sensorName() + ".", 11, Ui.DIM));

    c.addView(Ui.text(this, "\nThe app", 14, Ui.TXT));
    c.addView(Ui.button(this, UpdateCheck.label(this) + " · " + UpdateCheck.versionLine(this), v -> UpdateCheck.status(this)),
      Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3));
    c.addView(Ui.button(this, getString(R.string.terms), v -> License.show(this)),
      Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3));
    c.addView(Ui.button(this, "About", v -> About.show(this, "📐", getString(R.string.app_name),
      versionName(), getString(R.string.about_tagline))),
      Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3));
    sv.addView(c);
    col.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    return col;
  }

  private String versionName() {
    // Any failure gives an empty version string instead of an exception.
    try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
    catch (Exception e) { return ""; }
  }

  // ---------------- overlay: crosshair + horizon ----------------

  private final class Overlay extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    Overlay() { super(MainActivity.this); }
    @Override protected void onDraw(Canvas c) {
      double[] u = tilt.now();
      int w = getWidth(), h = getHeight();
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(Ui.dp(MainActivity.this, 1));
      p.setColor(Color.argb(150, 255, 255, 255));
      float m = Ui.dp(MainActivity.this, 14);
      c.drawLine(w / 2f - m, h / 2f, w / 2f + m, h / 2f, p);
      c.drawLine(w / 2f, h / 2f - m, w / 2f, h / 2f + m, p);
      // The horizon needs a division by u[1]; when |u[1]| < 0.05 the line would be almost vertical
      // or far off screen, so only the crosshair is drawn.
      if (u == null || Math.abs(u[1]) < 0.05) return;
      // dashed horizon line computed from the tilt vector
      double f = Cam.focalPx(camInfo, w, h) * Store.lensFactor(MainActivity.this);
      // x is measured from the centre, so the two ends are the left and right edges of the view.
      double ax = -w / 2.0, bx = w / 2.0;
      // Points on the horizon satisfy u0·x + u1·y = u2·f, with y measured upward from the centre.
      // For example, u = (0, 0.98, -0.2) and f = 1000 give y ≈ -204, so the line runs 204 px below
      // centre, as expected when the camera points up.
      double ay = (u[2] * f - u[0] * ax) / u[1];
      double by = (u[2] * f - u[0] * bx) / u[1];
      p.setStrokeWidth(Ui.dp(MainActivity.this, 1.5f));
      p.setColor(Ui.WARN);
      p.setPathEffect(new DashPathEffect(
        new float[]{Ui.dp(MainActivity.this, 10), Ui.dp(MainActivity.this, 7)}, 0));
      // Screen y grows downward, hence h/2 − y.
      c.drawLine(0, (float)(h / 2.0 - ay), w, (float)(h / 2.0 - by), p);
      // The Paint is reused, so the dash effect is removed to keep the next crosshair solid.
      p.setPathEffect(null);
    }
  }
}
