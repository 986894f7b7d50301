/*
 * Runs one interactive measuring screen over a still picture in one of four modes: floor geometry,
 * a two-point flat reference, a wall-ruler height chart, or lens calibration. Taps in the MarkView
 * build an ordered list of marks. Each change goes through refreshView, which redraws the marks,
 * optionally rebuilds the scale panel and then recomputes the results. Results come from a Geo
 * computation chosen by mode: it runs once without noise for the value and again through
 * Geo.spread for the ± margin. Height mode can load wall presets, whose ruler marks are realigned
 * by dragging two anchors and must be confirmed before numbers appear. Results are saved through
 * Store as person heights, named objects or presets, and calibration hands the tapped target back
 * through CalDone.
 */
package app.measure;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/* The shared measuring screen: tap points on the picture, see the answer
 * with its error margin, save it. Serves the floor model, the flat reference, the height chart
 * and the lens calibration - only the dialog pieces differ. */
final class MeasureScreen {
    /**
     * Mode values for the constructor; the title treats any mode other than FLOOR, FLAT or HEIGHT
     * as lens calibration.
     */
    static final int FLOOR = 0, FLAT = 1, CAL = 2, HEIGHT = 3;

    private final MainActivity a;
    private final int mode;
    private final Bitmap bmp;
    private final Geo.Frame fr;
    /**
     * Degrees the phone moved while the picture was taken; sigma() folds it into the tilt error,
     * and above 0.3 a note about it is shown.
     */
    private final double jitterDeg;
    /**
     * Run by the Back button.
     */
    private final Runnable close;
    /**
     * Called with the frame and the tapped pixel when the user accepts the picture in CAL mode.
     */
    private final CalDone calDone;
    private final String calHint;

    /**
     * Order matters: in HEIGHT the first refs.length marks are ruler marks matched to refs by
     * index and later ones are head points; in FLAT the first two are the reference ends.
     */
    private final List<Geo.Mark> marks = new ArrayList<>();
    private Geo.Mark selected;
    /**
     * In FLOOR mode, whether the next tap creates a Top point instead of a Floor point.
     */
    private boolean topTool;
    /**
     * Known FLAT reference length in metres, because the cm field divides its input by 100; it
     * stays 0 until entered.
     */
    private double flatKnown;
    /**
     * FLOOR mode's known length: kind 0 is the phone height, 1 is a Top point's height (a), 2 is a
     * distance between two Floor points (a, b); value is in metres.
     */
    private Geo.Scale scale;
    private double[] refs;          // chart: the ruler readings
    /**
     * Pixel positions of the ruler marks as the last preset placed them: the fixed source shape
     * that followDrag maps onto the dragged anchors.
     */
    private double[][] presetOrig;
    /**
     * Indices of the two most recently dragged ruler marks, newest first, with -1 for none yet;
     * anchorPos holds their current pixel positions.
     */
    private final int[] anchorIdx = {-1, -1};
    private final double[][] anchorPos = new double[2][2];
    /**
     * Null while the ruler marks are tapped by hand.
     */
    private Store.Preset loadedPreset;
    private boolean presetOk;       // the moved ruler marks have been eyeballed against the picture

    private LinearLayout root, toolRow, scaleBox, resultBox;
    private TextView toolFloor, toolTop;
    private EditText valueEdit, refsEdit;
    private MarkView mv;

    interface CalDone { void done(Geo.Frame fr, double ix, double iy); }

    /**
     * Builds no views, so view() must run before any refresh: every refresh touches mv, scaleBox
     * and resultBox. The scale starts as kind 0 with the stored phone height.
     */
    MeasureScreen(MainActivity a, int mode, Bitmap bmp, Geo.Frame fr, double jitterDeg,
                  String calHint, Runnable close, CalDone calDone) {
        this.a = a; this.mode = mode; this.bmp = bmp; this.fr = fr;
        this.jitterDeg = jitterDeg; this.close = close; this.calDone = calDone; this.calHint = calHint;
        this.scale = new Geo.Scale(0, Store.phoneHeight(a), null, null);
        refs = Store.parseReadings(Store.chartList(a));
        // With fewer than two stored readings the chart cannot fit a ruler, so two default
        // readings are used.
        if (refs.length < 2) refs = new double[]{1.0, 1.5};
    }

    View view() {
        root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.BG);

        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(a, 6), Ui.dp(a, 2), Ui.dp(a, 6), Ui.dp(a, 2));
        bar.addView(Ui.button(a, "◀ Back", v -> close.run()), Ui.lp(a, WRAP_CONTENT, Ui.dp(a, 40), 0, 2));
        TextView title = Ui.text(a, mode == FLOOR ? "Floor model"
                : (mode == FLAT ? "Flat reference" : (mode == HEIGHT ? "Height chart" : "Lens calibration")), 18, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        bar.addView(Ui.button(a, "?", v -> a.helpFor(mode)), Ui.lp(a, WRAP_CONTENT, Ui.dp(a, 40), 0, 2));
        root.addView(bar);

        mv = new MarkView(a);
        mv.setBitmap(bmp);
        // only the floor model shows the horizon line
        if (mode == FLOOR) mv.setHorizon(fr.u, fr.f);
        // In HEIGHT with refs {1.0, 1.5}, mark 0 shows Ui.cm(1.0) + " cm", mark 1 shows the second
        // reading, and mark 2 becomes "head 1".
        mv.setLabels(new MarkView.Labels() {
            @Override public String label(Geo.Mark m) {
                if (mode == FLOOR) return Geo.labelOf(marks, m);
                if (mode == CAL) return "target";
                int idx = marks.indexOf(m);
                if (mode == HEIGHT) {
                    return idx < refs.length ? Ui.cm(refs[idx]) + " cm" : "head " + (idx - refs.length + 1);
                }
                return (idx < 2 ? "ref " : "") + (idx + 1);
            }
            // Ruler and reference marks get the warning colour so they stand apart from the points
            // being measured.
            @Override public int color(Geo.Mark m) {
                if (mode == FLOOR) return m.top ? Ui.TOPC : Ui.FLOOR;
                int idx = marks.indexOf(m);
                if (mode == HEIGHT) return idx < refs.length ? Ui.WARN : Ui.TOPC;
                return (mode == FLAT && idx < 2) ? Ui.WARN : Ui.FLOOR;
            }
        });
        // When a drag ends in HEIGHT with a preset loaded, the other ruler marks are realigned
        // first. Mid-drag refreshes pass false, which asks Geo.spread for the cheaper 60-run
        // margin.
        mv.setListener(new MarkView.Listener() {
            @Override public void tapped(float ix, float iy) { onTap(ix, iy); }
            @Override public void selected(Geo.Mark m) { selected = m; refreshView(false); }
            @Override public void moved(Geo.Mark m, boolean finished) {
                if (finished && mode == HEIGHT && loadedPreset != null) followDrag(m);
                refreshResults(finished);
            }
        });
        // The picture gets 6 of the 10 weight units of height and the scrolling panel gets the
        // other 4.
        root.addView(mv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 6));

        toolRow = new LinearLayout(a);
        toolRow.setPadding(Ui.dp(a, 6), Ui.dp(a, 2), Ui.dp(a, 6), Ui.dp(a, 2));
        root.addView(toolRow);
        buildTools();

        ScrollView sv = new ScrollView(a);
        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(Ui.dp(a, 10), Ui.dp(a, 4), Ui.dp(a, 10), Ui.dp(a, 10));
        scaleBox = new LinearLayout(a);
        scaleBox.setOrientation(LinearLayout.VERTICAL);
        resultBox = new LinearLayout(a);
        resultBox.setOrientation(LinearLayout.VERTICAL);
        panel.addView(scaleBox);
        panel.addView(resultBox);
        sv.addView(panel);
        root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 4));

        // Must come last, because it fills the views created above.
        refreshView(true);
        return root;
    }

    // ---- tools row ----
    private void buildTools() {
        // Clearing first lets buildTools be called again without duplicating buttons.
        toolRow.removeAllViews();
        if (mode == FLOOR) {
            toolFloor = Ui.button(a, "● Floor point", v -> { topTool = false; styleTools(); });
            toolTop = Ui.button(a, "▲ Top point", v -> { topTool = true; styleTools(); });
            toolRow.addView(toolFloor, Ui.lp(a, 0, WRAP_CONTENT, 1, 2));
            toolRow.addView(toolTop, Ui.lp(a, 0, WRAP_CONTENT, 1, 2));
            styleTools();
        }
        // CAL needs no delete or clear: each tap replaces its single target mark.
        if (mode != CAL) {
            toolRow.addView(Ui.button(a, "⌫", v -> deleteSelected()), Ui.lp(a, Ui.dp(a, 52), WRAP_CONTENT, 0, 2));
            // Clear also forgets the loaded preset and its shape, so HEIGHT goes back to
            // hand-tapped ruler marks; refs keep their current readings.
            toolRow.addView(Ui.button(a, "Clear", v -> {
                marks.clear(); selected = null; loadedPreset = null; presetOrig = null; refreshView(true);
            }), Ui.lp(a, WRAP_CONTENT, WRAP_CONTENT, 0, 2));
        }
    }

    private void styleTools() {
        // The tool buttons exist in FLOOR mode alone.
        if (toolFloor == null) return;
        toolFloor.setBackground(Ui.round(a, topTool ? Ui.CHIP : Ui.ACCENT, 10));
        toolTop.setBackground(Ui.round(a, topTool ? Ui.ACCENT : Ui.CHIP, 10));
        toolFloor.setTextColor(Ui.FLOOR);
        toolTop.setTextColor(Ui.TOPC);
    }

    private void onTap(float ix, float iy) {
        // CAL keeps at most one mark, the latest tap.
        if (mode == CAL) {
            marks.clear();
            Geo.Mark m = new Geo.Mark(ix, iy, false, null);
            marks.add(m); selected = m;
            refreshView(true);
            return;
        }
        Geo.Mark nm;
        if (mode == FLOOR && topTool) {
            // The parent is the floor point Geo.bestParent picks for this tap. Failing that, it is
            // the selected mark if that is a Floor point, and otherwise the most recent Floor
            // point. With no Floor point at all, the tap is refused.
            Geo.Mark parent = Geo.bestParent(fr, marks, ix, iy);
            if (parent == null) parent = (selected != null && !selected.top) ? selected : lastFloor();
            if (parent == null) {
                Toast.makeText(a, "Place a Floor point first: the Top point is the point straight above it.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            nm = new Geo.Mark(ix, iy, true, parent);
        } else {
            nm = new Geo.Mark(ix, iy, false, null);
        }
        marks.add(nm); selected = nm;
        refreshView(true);
    }

    /**
     * Scans from the end so the most recently placed Floor point wins.
     */
    private Geo.Mark lastFloor() {
        for (int i = marks.size() - 1; i >= 0; i--) if (!marks.get(i).top) return marks.get(i);
        return null;
    }

    private void deleteSelected() {
        if (marks.isEmpty()) return;
        // Without a valid selection, the last placed mark is deleted.
        Geo.Mark d = (selected != null && marks.contains(selected)) ? selected : marks.get(marks.size() - 1);
        List<Geo.Mark> gone = new ArrayList<>();
        gone.add(d);
        // Top points standing on the deleted mark go with it, so no Top point is left pointing at
        // a removed parent.
        for (Geo.Mark m : marks) if (m.top && m.parent == d) gone.add(m);
        marks.removeAll(gone);
        selected = null;
        refreshView(true);
    }

    // ---- scale panel ----
    private void ensureScaleRefs() {
        // Fills in the scale's reference marks for FLOOR mode before the choosers are drawn.
        if (mode != FLOOR) return;
        // Drops references to marks that were deleted or cleared since the last build.
        if (scale.a != null && !marks.contains(scale.a)) scale.a = null;
        if (scale.b != null && !marks.contains(scale.b)) scale.b = null;
        List<Geo.Mark> floors = new ArrayList<>(), tops = new ArrayList<>();
        for (Geo.Mark m : marks) (m.top ? tops : floors).add(m);
        // Kind 1 defaults to the most recently placed Top point.
        if (scale.kind == 1 && scale.a == null && !tops.isEmpty()) scale.a = tops.get(tops.size() - 1);
        if (scale.kind == 2) {
            if (scale.a == null && !floors.isEmpty()) scale.a = floors.get(0);
            if (scale.b == null) {
                // Kind 2 defaults to the first Floor point and the first different one; with a
                // single Floor point, b stays null.
                for (Geo.Mark f : floors) if (f != scale.a) { scale.b = f; break; }
            }
        }
    }

    private void buildScaleBox() {
        scaleBox.removeAllViews();
        // Reset because CAL and HEIGHT build no value field.
        valueEdit = null;
        if (mode == CAL) {
            scaleBox.addView(Ui.text(a, calHint, 14, Color.WHITE));
            TextView ok = Ui.button(a, "Use this picture", Ui.ACCENT, v -> {
                if (marks.isEmpty()) { Toast.makeText(a, "Tap the target in the picture first.", Toast.LENGTH_SHORT).show(); return; }
                // The single CAL mark is the target whose pixel position is reported.
                Geo.Mark m = marks.get(0);
                calDone.done(fr, m.x, m.y);
            });
            scaleBox.addView(ok, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 6));
            return;
        }
        if (mode == HEIGHT) {
            // the ruler marks get ready-made from a wall preset: only the head still needs tapping
            scaleBox.addView(Ui.button(a, "Wall preset: "
                    + (loadedPreset == null ? "(none - I tap my own ruler marks)" : loadedPreset.name) + "  ▾",
                    Ui.CARD, v -> choosePreset()), Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 3));
            scaleBox.addView(Ui.text(a, "What the ruler marks read (cm), in the order you tap them. "
                    + "More marks = more accurate. Close to the head is best.", 12, Ui.DIM));
            // Pre-filled from refs, so a loaded preset's readings appear here.
            refsEdit = Ui.line(a, refsText(), "e.g. 100, 110, 120, 130, 140, 150");
            refsEdit.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
                @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {
                    double[] r = Store.parseReadings(s.toString());
                    // When fewer than two readings parse, refs and the stored list keep their
                    // previous values.
                    if (r.length < 2) return;
                    refs = r;
                    Store.setChartList(a, s.toString());
                    // False keeps scaleBox intact; rebuilding it would replace the EditText the
                    // user is typing in.
                    refreshView(false);
                }
            });
            scaleBox.addView(refsEdit, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 2));
            return;
        }

        double value;
        String hint;
        if (mode == FLAT) {
            scaleBox.addView(Ui.text(a, "Tap the two ends of something you know the length of "
                    + "(ref 1, ref 2) - then the two ends of each thing to measure.", 13, Ui.DIM));
            value = flatKnown;
            hint = "Known length between the two ref points (cm)";
        } else {
            String[] names = {"My phone height above the floor", "A known height (Top point above a Floor point)",
                    "A known distance between two Floor points"};
            TextView kind = Ui.button(a, "One length I know: " + names[scale.kind] + "  ▾", Ui.CARD, v ->
                    new AlertDialog.Builder(a).setTitle("Which length do you know?").setItems(names, (d, which) -> {
                        scale.kind = which;
                        // Choosing kind 0 resets the value to the phone height. Choosing another
                        // kind clears the value when it still equals the phone height, so the
                        // phone height is not taken as the new known length; with a phone height
                        // of 1.4, a value of 1.4 becomes 0 and a custom 0.9 stays.
                        scale.value = (which == 0) ? Store.phoneHeight(a)
                                : (scale.value == Store.phoneHeight(a) ? 0 : scale.value);
                        // Both references are cleared; ensureScaleRefs picks defaults for the new
                        // kind during the rebuild.
                        scale.a = null; scale.b = null;
                        refreshView(true);
                    }).show());
            kind.setGravity(Gravity.START);
            scaleBox.addView(kind, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 3));

            // Each Top point gets a chooser for the Floor point it stands on.
            for (final Geo.Mark tp : marks) if (tp.top) {
                scaleBox.addView(chooser(Geo.labelOf(marks, tp) + " stands on: ", tp.parent, false,
                        p -> { tp.parent = p; refreshView(true); }), Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 3));
            }
            // Runs before the choosers below, so they show the defaults it fills in.
            ensureScaleRefs();
            if (scale.kind == 1) {
                scaleBox.addView(chooser("Top point: ", scale.a, true,
                        p -> { scale.a = p; refreshView(true); }), Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 3));
            } else if (scale.kind == 2) {
                scaleBox.addView(chooser("From: ", scale.a, false,
                        p -> { scale.a = p; refreshView(true); }), Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 3));
                scaleBox.addView(chooser("To: ", scale.b, false,
                        p -> { scale.b = p; refreshView(true); }), Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 3));
            }
            value = scale.value;
            hint = scale.kind == 0 ? "Phone (camera) height above the floor (cm)"
                    : (scale.kind == 1 ? "Real height of that Top point above its Floor point (cm)"
                    : "Real distance between the two Floor points (cm)");
        }
        scaleBox.addView(Ui.text(a, hint, 12, Ui.DIM));
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // A value of 0 leaves the field empty so the hint shows.
        valueEdit = Ui.number(a, (value > 0) ? Ui.cm(value) : "", "cm");
        valueEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                double cmv = Ui.parse(s.toString());
                // Typed centimetres become metres, so "150" gives 1.5; unparsable text gives 0.
                double m = Double.isNaN(cmv) ? 0 : cmv / 100.0;
                if (mode == FLAT) flatKnown = m;
                else { scale.value = m; if (scale.kind == 0) Store.setPhoneHeight(a, m); }
                // refreshResults instead of refreshView, so the field being typed in is not
                // rebuilt.
                refreshResults(true);
            }
        });
        row.addView(valueEdit, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // setText fires the watcher above, so a picked object's size takes the same path as typed
        // input.
        row.addView(Ui.button(a, "Saved…", v -> a.pickObject(m -> valueEdit.setText(Ui.cm(m)))),
                Ui.lp(a, WRAP_CONTENT, WRAP_CONTENT, 0, 3));
        scaleBox.addView(row);
    }

    private String refsText() {
        StringBuilder sb = new StringBuilder();
        // Joins the readings with ", " in refs order, the same format the chart field parses.
        for (double v : refs) sb.append(sb.length() == 0 ? "" : ", ").append(Ui.cm(v));
        return sb.toString();
    }

    // the phone's tilt right now, for judging whether a saved picture pose still matches
    private double pitchNow() { return Geo.elevation(fr.u, fr.w / 2.0, fr.h / 2.0, fr.w, fr.h, fr.f) / (Math.PI / 180); }

    private void choosePreset() {
        List<Store.Preset> all = Store.presets(a);
        List<String> items = new ArrayList<>();
        items.add("(none - I tap my own ruler marks)");
        for (Store.Preset pr : all) items.add(pr.name + "  (" + pr.marks.size() + " marks)");
        if (!all.isEmpty()) items.add("Delete a preset…");
        // Item 0 is "none", items 1 to all.size() are the presets and the last item is delete;
        // with two presets, w = 1 loads all.get(0) and w = 3 opens the delete list.
        new AlertDialog.Builder(a).setTitle("Wall preset").setItems(items.toArray(new String[0]), (d, w) -> {
            if (w == 0) {
                marks.clear(); selected = null; loadedPreset = null; presetOrig = null;
                refreshView(true);
            } else if (w <= all.size()) {
                applyPreset(all.get(w - 1));
            } else {
                deletePresetDialog(all);
            }
        }).show();
    }

    private void deletePresetDialog(final List<Store.Preset> all) {
        String[] names = new String[all.size()];
        for (int i = 0; i < names.length; i++) names[i] = all.get(i).name;
        new AlertDialog.Builder(a).setTitle("Delete which preset?").setItems(names, (d, w) -> {
            // Deletion goes by name. The marks already placed stay, but a deleted loaded preset is
            // forgotten.
            Store.deletePreset(a, names[w]);
            if (loadedPreset != null && loadedPreset.name.equals(names[w])) loadedPreset = null;
            refreshView(true);
        }).setNegativeButton("Cancel", null).show();
    }

    // place the saved ruler marks on the picture - where they last sat
    private void applyPreset(final Store.Preset pr) {
        // Each preset entry is {reading, x / width, y / height}. Multiplying by this bitmap's size
        // gives pixels, so on a 3000-pixel-wide picture 0.5 becomes 1500.
        marks.clear();
        refs = new double[pr.marks.size()];
        for (int i = 0; i < refs.length; i++) {
            double[] m = pr.marks.get(i);
            refs[i] = m[0];
            marks.add(new Geo.Mark(m[1] * bmp.getWidth(), m[2] * bmp.getHeight(), false, null));
        }
        loadedPreset = pr;
        selected = null;
        // Loaded marks sit where the ruler was in another picture, so results stay blocked until
        // the user confirms them.
        presetOk = false;
        anchorIdx[0] = anchorIdx[1] = -1;
        // A snapshot of where the preset put each mark; followDrag maps from this shape.
        presetOrig = new double[marks.size()][];
        for (int i = 0; i < presetOrig.length; i++) presetOrig[i] = new double[]{marks.get(i).x, marks.get(i).y};
        mv.showAll();
        // Stores the preset's readings as the chart list, so the next screen starts with them.
        Store.setChartList(a, refsText());
        refreshView(true);
    }

    // drag two marks onto their real spots on the ruler of this picture; every other ruler mark is
    // mapped along: scaled, turned and placed like the matching marks of the preset. The two most
    // recently dragged marks are the anchors.
    private void followDrag(Geo.Mark m) {
        int idx = marks.indexOf(m);
        // Head points, and marks the preset did not place, are not realigned.
        if (idx < 0 || idx >= refs.length || presetOrig == null || idx >= presetOrig.length) return;
        // Dragging a mark that is already an anchor only updates its position; its place in the
        // order stays.
        if (idx == anchorIdx[0]) { anchorPos[0][0] = m.x; anchorPos[0][1] = m.y; }
        else if (idx == anchorIdx[1]) { anchorPos[1][0] = m.x; anchorPos[1][1] = m.y; }
        else {              // a newly dragged mark replaces the oldest anchor
            anchorIdx[1] = anchorIdx[0]; anchorPos[1][0] = anchorPos[0][0]; anchorPos[1][1] = anchorPos[0][1];
            anchorIdx[0] = idx; anchorPos[0][0] = m.x; anchorPos[0][1] = m.y;
        }
        // The warning gate in refreshResults comes back after every realignment.
        presetOk = false;   // a moved mark has to be eyeballed against the picture again
        int i0 = anchorIdx[0], i1 = anchorIdx[1];
        // wr + i·wi is the complex ratio of the new anchor offset to the original one,
        // dq·conj(do)/|do|². It holds both scale and turn, and 1 + 0i leaves the shape unchanged.
        double wr = 1, wi = 0;      // only one anchor: plain move
        if (i1 >= 0) {
            double dox = presetOrig[i1][0] - presetOrig[i0][0], doy = presetOrig[i1][1] - presetOrig[i0][1];
            double dqx = anchorPos[1][0] - anchorPos[0][0], dqy = anchorPos[1][1] - anchorPos[0][1];
            double den = dox * dox + doy * doy;
            // If both anchors came from the same original spot, den is near 0 and the mapping
            // falls back to a plain move.
            if (den > 1e-6) { wr = (dqx * dox + dqy * doy) / den; wi = (dqy * dox - dqx * doy) / den; }
        }
        // Each other ruler mark keeps its original offset from anchor 0, scaled and turned by w.
        // Example: anchors at (0,0) and (0,10) are dragged to (5,5) and (5,25), giving wr = 2 and
        // wi = 0; a mark at (0,5) lands at (5,15).
        for (int i = 0; i < refs.length && i < marks.size() && i < presetOrig.length; i++) {
            if (i == i0 || i == i1) continue;
            double zx = presetOrig[i][0] - presetOrig[i0][0], zy = presetOrig[i][1] - presetOrig[i0][1];
            marks.get(i).x = anchorPos[0][0] + wr * zx - wi * zy;
            marks.get(i).y = anchorPos[0][1] + wr * zy + wi * zx;
        }
        // Only redraws; the caller refreshes the results afterwards.
        mv.setMarks(marks, selected);
    }

    private void savePresetDialog() {
        final EditText name = Ui.line(a, loadedPreset == null ? "" : loadedPreset.name, "Name, e.g. Bedroom wall");
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        box.addView(Ui.text(a, "Saves the " + refs.length + " ruler marks (" + refsText() + " cm) "
                + "where they sit in this picture. Next time they appear by themselves and you only tap "
                + "the head. Works best if the phone is held in the same place (lean it on something, or "
                + "use a tripod).", 13, Ui.DIM));
        box.addView(name, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 3));
        new AlertDialog.Builder(a).setTitle("Save ruler marks as a preset").setView(box)
                .setPositiveButton("Save", (d, x) -> {
                    String n = name.getText().toString().trim();
                    if (n.isEmpty()) { Toast.makeText(a, "Type a name.", Toast.LENGTH_SHORT).show(); return; }
                    // Records the current pitch so a later load can warn when the phone points
                    // differently.
                    Store.Preset pr = new Store.Preset(n, pitchNow());
                    // Positions are stored as fractions of the bitmap size, the form applyPreset
                    // scales back.
                    for (int i = 0; i < refs.length && i < marks.size(); i++)
                        pr.marks.add(new double[]{refs[i], marks.get(i).x / bmp.getWidth(),
                                marks.get(i).y / bmp.getHeight()});
                    Store.addPreset(a, pr);
                    loadedPreset = pr;
                    // The saved marks match this picture exactly, so no confirmation is asked.
                    presetOk = true;    // the marks sit exactly where they were saved
                    Toast.makeText(a, "Preset saved: " + n, Toast.LENGTH_SHORT).show();
                    refreshView(true);
                }).setNegativeButton("Cancel", null).show();
    }

    private interface Pick { void on(Geo.Mark m); }

    /**
     * The list of candidate marks is taken when the button is built; each refreshView(true)
     * rebuilds it.
     */
    private View chooser(String label, final Geo.Mark current, final boolean tops, final Pick p) {
        final List<Geo.Mark> list = new ArrayList<>();
        for (Geo.Mark m : marks) if (m.top == tops) list.add(m);
        TextView t = Ui.button(a, label + (current == null ? "(none yet)" : Geo.labelOf(marks, current)) + "  ▾",
                Ui.CARD, v -> {
                    if (list.isEmpty()) {
                        Toast.makeText(a, tops ? "Place a Top point first." : "Place Floor points first.",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String[] items = new String[list.size()];
                    for (int i = 0; i < items.length; i++) items[i] = Geo.labelOf(marks, list.get(i));
                    // label.trim() drops the trailing space from labels such as "From: ".
                    new AlertDialog.Builder(a).setTitle(label.trim())
                            .setItems(items, (d, w) -> p.on(list.get(w))).show();
                });
        t.setGravity(Gravity.START);
        return t;
    }

    // ---- results ----
    private void refreshView(boolean rebuildScale) {
        // Passing false skips the scale-panel rebuild, which input fields use while they are being
        // edited.
        mv.setMarks(marks, selected);
        if (rebuildScale) buildScaleBox();
        refreshResults(true);
    }

    private Geo.Sigma sigma() {
        Geo.Sigma sg = new Geo.Sigma();
        // Adds a fixed 0.4° sensor floor to the shake in quadrature: a shake of 0.3° gives
        // sqrt(0.09 + 0.16) = 0.5°.
        sg.tiltDeg = Math.sqrt(jitterDeg * jitterDeg + 0.4 * 0.4);
        // A calibrated lens is modelled as 1 % focal uncertainty and an uncalibrated one as 3 %.
        sg.lensRel = Store.lensCount(a) > 0 ? 0.01 : 0.03;
        return sg;
    }

    /**
     * Returns a closure so Geo.spread can rerun the same computation with noise; it reads marks,
     * refs, scale and flatKnown at call time.
     */
    private Geo.Run run() {
        if (mode == FLAT) return nz -> Geo.flat(fr, marks, flatKnown, nz);
        if (mode == HEIGHT) return nz -> Geo.chart(fr, marks, refs, nz);
        return nz -> Geo.floor(fr, marks, scale, nz);
    }

    private void refreshResults(boolean precise) {
        resultBox.removeAllViews();
        // CAL shows no numbers, only the hint and button in scaleBox.
        if (mode == CAL) return;
        if (marks.isEmpty()) {
            String m = mode == FLOOR
                    ? "Tap where something meets the FLOOR (the foot of a wall, a door sill, a tyre). "
                      + "Zoom with two fingers; drag a marker to fine-tune it.\n\n"
                      + "For a height, choose ▲ Top point and tap the top of the thing standing "
                      + "on the last floor point."
                    : (mode == HEIGHT
                       ? "Tap the marks on the ruler on the wall (the cm you typed above, in that order), "
                         + "then tap the top of the head. Or pick a wall preset to get the ruler marks "
                         + "ready-made."
                       : "Tap the two ends of the thing you know the length of, then the two ends of what you want to measure.");
            resultBox.addView(Ui.text(a, m, 14, Ui.DIM));
            return;
        }
        // Unconfirmed preset marks block every number until the user presses OK.
        if (mode == HEIGHT && loadedPreset != null && marks.size() >= refs.length && !presetOk) {
            resultBox.addView(Ui.text(a, "NOT CHECKED YET. The ruler marks come from the preset: they are "
                    + "where the ruler was in an EARLIER picture, so they are probably a little off in this "
                    + "one.\n1. Look at the whole picture (zoom out).\n2. Drag the LOWEST ruler mark onto "
                    + "its real place on the ruler, then the HIGHEST one: all the others follow.\n3. Check "
                    + "that every mark sits on its ruler mark, then press OK. Only then tap the top of the "
                    + "head.", 14, Ui.WARN));
            // A tilt difference of more than 1.5° from the saved preset earns an extra warning.
            double pitchDiff = Math.abs(pitchNow() - loadedPreset.pitchDeg);
            if (pitchDiff > 1.5)
                resultBox.addView(Ui.text(a, String.format(Locale.US, "The phone points %.1f° differently "
                    + "than when the preset was saved.", pitchDiff), 13, Ui.WARN));
            resultBox.addView(Ui.button(a, "The marks sit on the ruler marks: OK", Ui.ACCENT, v -> {
                presetOk = true;
                refreshView(true);
            }), Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 6));
            return;
        }
        // The noise-free run gives the values; the spread over noisy reruns gives each ± margin.
        Geo.Output o = run().go(Geo.Noise.none());
        // precise picks 300 instead of 60 for the count argument; mid-drag refreshes pass false to
        // use 60.
        double[] pm = Geo.spread(run(), marks.size(), sigma(), precise ? 300 : 60, 11L);
        // At most one of these three prompts shows, and a problem from Geo wins.
        if (!o.problem.isEmpty()) resultBox.addView(Ui.text(a, "To get numbers: " + o.problem, 14, Ui.WARN));
        else if (mode == FLAT && marks.size() < 4)
            resultBox.addView(Ui.text(a, "Now tap the two ends of the thing to measure.", 14, Ui.WARN));
        else if (mode == HEIGHT && marks.size() == refs.length)
            resultBox.addView(Ui.text(a, "Now tap the TOP OF HIS HEAD on the picture (the highest point, "
                    + "where the head meets the wall).", 14, Ui.WARN));
        // The threshold 0.012 is shown ×100 as centimetres, so ruler marks missing a straight fit
        // by more than 1.2 cm are flagged.
        if (mode == HEIGHT && o.fitRms > 0.012)
            resultBox.addView(Ui.text(a, String.format(Locale.US, "The ruler marks do not line up well: they "
                    + "miss a straight ruler by about %.1f cm. One of them is probably not exactly on its mark: "
                    + "check them (drag to fix).", o.fitRms * 100.0), 14, Ui.BAD));
        if (mode == FLOOR) {
            // -0.017 is about one degree in the radians Geo.elevation returns (pitchNow divides
            // that by π/180 to get degrees).
            for (Geo.Mark m : marks) if (!m.top &&
                    Geo.elevation(fr.u, m.x, m.y, fr.w, fr.h, fr.f) > -0.017)   // must lie clearly below the horizon
                resultBox.addView(Ui.text(a, Geo.labelOf(marks, m) + " is at or above the horizon line: "
                        + "a floor point must be clearly below it.", 14, Ui.BAD));
        }
        for (int i = 0; i < o.values.size(); i++) {
            // Margins line up with values by index; a missing margin is NaN, which resultLine
            // rates as rough.
            double v = o.values.get(i), p = i < pm.length ? pm[i] : Double.NaN;
            // HEIGHT hides plane values; chart values use the larger centimetre format.
            if (!Double.isNaN(v) && !(mode == HEIGHT && o.kinds.get(i).equals("plane")))
                resultBox.addView(resultLine(o.labels.get(i), v, p, o.kinds.get(i).equals("chart")));
        }
        if (mode == HEIGHT) {
            boolean any = false;
            for (int i = 0; i < o.values.size(); i++)
                if (o.kinds.get(i).equals("chart") && !Double.isNaN(o.values.get(i))) any = true;
            // The preset button appears once every ruler mark has been placed.
            if (marks.size() >= refs.length)
                resultBox.addView(Ui.button(a, loadedPreset == null ? "Save the ruler marks as a wall preset…"
                        : "Update this wall preset…", v -> savePresetDialog()), Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 6));
            if (any) {
                resultBox.addView(Ui.button(a, "Save this height for a person…", Ui.ACCENT,
                        v -> saveHeight(o, pm)), Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 6));
                resultBox.addView(Ui.text(a, "± = the likely error (about 95 %). Stand 1.5-2 m away, hold "
                        + "the phone at the head's height and zoom in when you tap: that makes it smaller. "
                        + (jitterDeg > 0.3 ? String.format(Locale.US, "The phone moved %.1f° while taking the "
                        + "picture. ", jitterDeg) : "")
                        + "The head must touch the wall (a head in front of the wall reads a little off).", 11, Ui.DIM));
            }
        } else if (!o.values.isEmpty()) {
            // Non-HEIGHT modes offer saving any result as a named object.
            resultBox.addView(Ui.button(a, "Save a result as an object…", v -> saveDialog(o)),
                    Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 6));
            resultBox.addView(Ui.text(a, "± = the likely error (about 95 %), calculated from the tilt sensor, "
                    + "the lens and your tapping. "
                    + (Store.lensCount(a) > 0 ? "Lens calibrated." : "Lens NOT calibrated yet: Settings > "
                    + "Calibrate lens makes the margin smaller.")
                    + (jitterDeg > 0.3 ? String.format(Locale.US, " The phone moved %.1f° while taking the "
                    + "picture: the margin is wider.", jitterDeg) : ""), 11, Ui.DIM));
        }
    }

    private View resultLine(String label, double v, double pm, boolean body) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(a, 3), 0, Ui.dp(a, 3));
        row.addView(Ui.text(a, label, 14, Color.WHITE), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The margin is judged relative to the value, or to a fixed 0.3 for chart heights. A 2.0
        // value with a margin of 0.08 gives 0.04, which is good; a chart margin of 0.02 gives
        // 0.067, which is fair; a NaN margin gives 1, which is rough.
        double rel = Double.isNaN(pm) ? 1 : pm / (body ? 0.3 : Math.max(1e-9, Math.abs(v)));
        int col = rel < 0.05 ? Ui.GOOD : (rel < 0.12 ? Ui.WARN : Ui.BAD);
        String q = rel < 0.05 ? "" : (rel < 0.12 ? "  (fair)" : "  (rough)");
        TextView t = Ui.text(a, body ? (Geo.fmtCm(v) + "  " + Geo.fmtPmCm(pm) + q)
                : (Geo.fmtLen(v) + "  " + Geo.fmtPm(pm, v) + q), body ? 18 : 16, col);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.END);
        row.addView(t, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        return row;
    }

    // ---- saving ----
    private void saveHeight(Geo.Output o, double[] pm) {
        // Collects the valid chart values: one is saved directly, and several are offered as a
        // choice of which point is the head.
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < o.values.size(); i++)
            if (o.kinds.get(i).equals("chart") && !Double.isNaN(o.values.get(i))) idx.add(i);
        if (idx.isEmpty()) return;
        if (idx.size() == 1) { saveHeightFor(o.values.get(idx.get(0)), idx.get(0) < pm.length ? pm[idx.get(0)] : Double.NaN); return; }
        String[] names = new String[idx.size()];
        for (int k = 0; k < names.length; k++)
            names[k] = o.labels.get(idx.get(k)) + "  =  " + Geo.fmtCm(o.values.get(idx.get(k)));
        new AlertDialog.Builder(a).setTitle("Which point is the head?").setItems(names, (d, w) ->
                saveHeightFor(o.values.get(idx.get(w)), idx.get(w) < pm.length ? pm[idx.get(w)] : Double.NaN)).show();
    }

    private void saveHeightFor(double metres, double pmMetres) {
        final List<String> people = Store.people(Store.records(a));
        // Defaults the name to the first saved person; with nobody saved, the field starts empty.
        final String[] who = {people.isEmpty() ? "" : people.get(0)};
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        final EditText name = Ui.line(a, who[0], "Name, e.g. Sam");
        TextView pick = Ui.button(a, people.isEmpty() ? "(no one saved yet - type a name)"
                : "Choose a saved person  ▾", Ui.CARD, v -> {
            if (people.isEmpty()) return;
            new AlertDialog.Builder(a).setTitle("Who?").setItems(people.toArray(new String[0]),
                    (d, w) -> name.setText(people.get(w))).show();
        });
        // Defaults to today's date.
        final EditText date = Ui.line(a, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()),
                "Date yyyy-mm-dd");
        final EditText note = Ui.line(a, "", "Note (optional)");
        box.addView(Ui.text(a, Geo.fmtCm(metres) + "  " + Geo.fmtPmCm(pmMetres), 20, Ui.GOOD));
        box.addView(pick, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 3));
        box.addView(name, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 3));
        box.addView(date, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 3));
        box.addView(note, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 3));
        new AlertDialog.Builder(a).setTitle("Save this height").setView(box).setPositiveButton("Save", (d, x) -> {
            String n = name.getText().toString().trim();
            if (n.isEmpty()) { Toast.makeText(a, "Type a name.", Toast.LENGTH_SHORT).show(); return; }
            long when = System.currentTimeMillis();
            // The typed day is kept but the clock time comes from now; an unparsable date keeps
            // the current moment.
            try {
                Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date.getText().toString().trim());
                Calendar c = Calendar.getInstance(), now = Calendar.getInstance();
                c.setTime(day);
                c.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                c.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
                when = c.getTimeInMillis();
            } catch (Exception e) {
                Toast.makeText(a, "Date not understood: today is used.", Toast.LENGTH_SHORT).show();
            }
            // Metres become centimetres with one decimal: 1.7234 gives round(1723.4) / 10 = 172.3.
            // A NaN margin is stored as 0.
            Store.addRecord(a, new Store.Rec(n, when, Math.round(metres * 1000.0) / 10.0,
                    Double.isNaN(pmMetres) ? 0 : Math.round(1000.0 * pmMetres) / 10.0, note.getText().toString()));
            Toast.makeText(a, "Saved for " + n, Toast.LENGTH_SHORT).show();
        }).setNegativeButton("Cancel", null).show();
    }

    private void saveDialog(Geo.Output o) {
        List<String> names = new ArrayList<>();
        List<Double> vals = new ArrayList<>();
        for (int i = 0; i < o.values.size(); i++) {
            String k = o.kinds.get(i);
            double v = o.values.get(i);
            // Distances and plane values are not offered, only values usable as an object's
            // height, width or length.
            if (!Double.isNaN(v) && !k.equals("dist") && !k.equals("plane")) {
                names.add(o.labels.get(i) + "  =  " + Geo.fmtLen(v));
                vals.add(v);
            }
        }
        if (names.isEmpty()) {
            Toast.makeText(a, "Nothing to save yet: measure a height, a width or a length first.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(a).setTitle("Which result?").setItems(names.toArray(new String[0]), (d, w) -> {
            final double v = vals.get(w);
            new AlertDialog.Builder(a).setTitle("It is the object's…")
                    .setItems(new String[]{"Height", "Width", "Length"}, (d2, dim) -> {
                        final EditText name = Ui.line(a, "", "Name, e.g. My car");
                        new AlertDialog.Builder(a).setTitle("Name of the object").setView(name)
                                .setPositiveButton("Save", (d3, x) -> {
                                    String n = name.getText().toString().trim();
                                    // An empty name just closes the dialog, because the positive
                                    // button dismisses it.
                                    if (n.isEmpty()) return;
                                    List<Store.Obj> all = Store.objects(a);
                                    Store.Obj hit = null;
                                    // Names match case-insensitively and the last match wins, so
                                    // saving "my car" updates "My Car" instead of adding a second
                                    // object.
                                    for (Store.Obj ob : all) if (ob.name.equalsIgnoreCase(n)) hit = ob;
                                    if (hit == null) { hit = new Store.Obj(n, 0, 0, 0); all.add(hit); }
                                    // Dialog item 0 is height, 1 is width and 2 is length; only
                                    // that one dimension is overwritten.
                                    if (dim == 0) hit.height = v; else if (dim == 1) hit.width = v; else hit.length = v;
                                    Store.saveObjects(a, all);
                                    Toast.makeText(a, "Saved: " + n, Toast.LENGTH_SHORT).show();
                                }).setNegativeButton("Cancel", null).show();
                    }).show();
        }).show();
    }
}
