/*
 * Builds the saved-heights screens from the records Store returns. The person list groups records
 * by name, and tapping a name opens that person's screen, which shows a chart above rows listed
 * newest first. Tapping a row asks for confirmation before deleting it. Each screen is built
 * afresh from Store whenever it is shown, and navigation goes through MainActivity.show and
 * goHome. Export writes the CSV from Store.csv either to Downloads through MediaStore or into a
 * share intent.
 */
package app.measure;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Saved heights screen: list by person, curve with variation bars,
 *  deletion, and CSV export. */
final class History {
    private History() {
    }

    /**
     * This single formatter serves every screen and the chart. It uses the device's default time
     * zone, and Locale.US keeps the digits ASCII.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    // ---------- "Heights" screen: list by person ----------

    static View list(MainActivity a) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(Ui.BG);

        // Passing null as the person exports every person's records.
        col.addView(bar(a, "Heights", "Export", v -> exportCsv(a, null), a::goHome));

        List<Store.Rec> all = Store.records(a);
        ScrollView sv = new ScrollView(a);
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 8), Ui.dp(a, 16));

        if (all.isEmpty()) {
            TextView t = Ui.text(a, "No heights saved yet.\n\nUse the Height chart mode on the first screen: measure "
                    + "someone standing against a ruler on the wall, press 'Save this height for a person' and the "
                    + "measurement appears here with its date, as a curve.", 14, Ui.DIM);
            t.setPadding(Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8), 0);
            list.addView(t);
        }
        // of returns each person's records oldest first, so the last element is the latest reading
        // and element 0 is the earliest.
        for (String name : Store.people(all)) {
            List<Store.Rec> mine = of(all, name);
            Store.Rec last = mine.get(mine.size() - 1);
            StringBuilder sb = new StringBuilder();
            sb.append(mine.size()).append(mine.size() == 1 ? " measurement" : " measurements")
                    .append(" · latest ").append(String.format(Locale.US, "%.1f cm", last.cm))
                    .append(" on ").append(DAY.format(new Date(last.time)));
            // The change since the first reading appears only when there are two or more. For
            // example, 100.0 then 104.5 gives "+4.5 cm since …", because %+ always prints the
            // sign.
            if (mine.size() > 1) {
                sb.append(String.format(Locale.US, "\n%+.1f cm since %s",
                        last.cm - mine.get(0).cm, DAY.format(new Date(mine.get(0).time))));
            }
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
            row.setBackground(Ui.round(a, Ui.CARD, 10));
            TextView n = Ui.text(a, name, 18, Color.WHITE);
            n.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(n);
            row.addView(Ui.text(a, sb.toString(), 13, Ui.DIM));
            row.setOnClickListener(v -> a.show(person(a, name)));
            list.addView(row, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 4));
        }

        sv.addView(list);
        col.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        return col;
    }

    /**
     * Matches names exactly and returns a new list sorted by ascending time. List.sort is stable,
     * so records with equal timestamps keep the order Store gave them. The chart and both screens
     * depend on this ordering.
     */
    static List<Store.Rec> of(List<Store.Rec> all, String name) {
        List<Store.Rec> out = new ArrayList<>();
        for (Store.Rec r : all) if (r.person.equals(name)) out.add(r);
        out.sort((x, y) -> Long.compare(x.time, y.time));
        return out;
    }

    // ---------- height curve over time for one person ----------

    static View person(MainActivity a, String name) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(Ui.BG);

        // Back rebuilds the list screen from Store, and Export here is limited to this person.
        col.addView(bar(a, name, "Export", v -> exportCsv(a, name), () -> a.show(list(a))));

        List<Store.Rec> mine = of(Store.records(a), name);
        Chart chart = new Chart(a, mine);
        col.addView(chart, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(a, 230)));

        ScrollView sv = new ScrollView(a);
        LinearLayout rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(Ui.dp(a, 8), Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 16));
        // Rows are built newest first. Each variation is measured against the next older reading
        // at i-1, so 102.0 after 100.5 shows (+1.5), and the oldest row shows none.
        for (int i = mine.size() - 1; i >= 0; i--) {
            Store.Rec r = mine.get(i);
            String variation = i > 0 ? String.format(Locale.US, "  (%+.1f)", r.cm - mine.get(i - 1).cm) : "";
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(Ui.dp(a, 12), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6));
            row.setBackground(Ui.round(a, Ui.CARD, 10));
            row.addView(Ui.text(a, DAY.format(new Date(r.time)) + "    "
                    + String.format(Locale.US, "%.1f cm", r.cm)
                    + String.format(Locale.US, "  ±%.1f", r.pmCm) + variation, 16, Color.WHITE));
            if (!r.note.isEmpty()) row.addView(Ui.text(a, r.note, 12, Ui.DIM));
            // tap = delete this one measurement (with confirmation)
            row.setOnClickListener(v -> new AlertDialog.Builder(a)
                    .setTitle("Delete this measurement?")
                    .setMessage(name + ", " + DAY.format(new Date(r.time)) + ", "
                            + String.format(Locale.US, "%.1f cm", r.cm))
                    .setPositiveButton("Delete", (d, w) -> {
                        // The deletion reloads the list from Store and removes only the first
                        // record that matches person, time and cm (within 1e-6). The match is by
                        // value, not by reference, so of two identical records only one is
                        // removed.
                        List<Store.Rec> allList = Store.records(a);
                        for (int k = 0; k < allList.size(); k++) {
                            Store.Rec x = allList.get(k);
                            if (x.person.equals(r.person) && x.time == r.time
                                    && Math.abs(x.cm - r.cm) < 1e-6) {
                                allList.remove(k);
                                break;
                            }
                        }
                        // After saving, the app returns to the person list if this person has no
                        // records left. Otherwise it rebuilds this screen so the chart and rows
                        // reflect the deletion.
                        Store.saveRecords(a, allList);
                        a.show(Store.records(a).isEmpty() || of(Store.records(a), name).isEmpty()
                                ? list(a) : person(a, name));
                    })
                    .setNegativeButton("Keep", null)
                    .show());
            rows.addView(row, Ui.lp(a, MATCH_PARENT, WRAP_CONTENT, 0, 3));
        }
        sv.addView(rows);
        col.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        return col;
    }

    // ---------- shared top bar ----------

    private static View bar(MainActivity a, String title, String right,
                            View.OnClickListener onRight, Runnable back) {
        // Weight 1 on the title pushes the back and action buttons to opposite ends of the bar.
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(a, 6), Ui.dp(a, 2), Ui.dp(a, 6), Ui.dp(a, 2));
        bar.addView(Ui.button(a, "◀ Back", v -> back.run()),
                Ui.lp(a, WRAP_CONTENT, Ui.dp(a, 40), 0, 2));
        TextView t = Ui.text(a, title, 18, Color.WHITE);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        bar.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        bar.addView(Ui.button(a, right, Ui.ACCENT, onRight),
                Ui.lp(a, WRAP_CONTENT, Ui.dp(a, 40), 0, 2));
        return bar;
    }

    // ---------- export ----------

    static void exportCsv(MainActivity a, String onlyPerson) {
        // The empty check looks at all records, even when a single person is being exported.
        // Filtering by person happens inside Store.csv.
        List<Store.Rec> all = Store.records(a);
        if (all.isEmpty()) {
            Toast.makeText(a, "Nothing saved yet.", Toast.LENGTH_SHORT).show();
            return;
        }
        String csv = Store.csv(all, onlyPerson);
        // The CSV is computed once before the dialog opens. Item 0 saves a file, and any other
        // item shares the text.
        new AlertDialog.Builder(a)
                .setTitle("Export" + (onlyPerson == null ? " everyone" : " " + onlyPerson))
                .setItems(new String[]{"Save a CSV file in Downloads", "Share as text (mail, WhatsApp, Drive...)"},
                        (d, which) -> {
                            if (which == 0) save(a, csv, onlyPerson);
                            else share(a, csv);
                        })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static void save(Context a, String csv, String person) {
        // MediaStore.Downloads and RELATIVE_PATH exist only from API 29, so older versions get a
        // toast pointing to Share instead.
        if (Build.VERSION.SDK_INT < 29) {
            Toast.makeText(a, "Saving to Downloads needs Android 10+: use Share.", Toast.LENGTH_LONG).show();
            return;
        }
        // Letters and digits of any script are kept, and every other character becomes an
        // underscore. For example, "Jo B." becomes "Jo_B_", followed by the date as yyyy-MM-dd.
        String name = "Measure_heights"
                + (person == null ? "" : "_" + person.replaceAll("[^\\p{L}\\p{N}]", "_"))
                + "_" + DAY.format(new Date()) + ".csv";
        try {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, name);
            v.put(MediaStore.Downloads.MIME_TYPE, "text/csv");
            v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // insert returns null when no entry could be created. The exception thrown below ends
            // in the catch, which shows the failure as a toast.
            Uri uri = a.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (uri == null) throw new IllegalStateException("no file");
            // try-with-resources closes the stream before the success toast appears.
            try (OutputStream out = a.getContentResolver().openOutputStream(uri)) {
                out.write(csv.getBytes(StandardCharsets.UTF_8));
            }
            Toast.makeText(a, "Saved in Downloads: " + name, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(a, "Could not save: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private static void share(Context a, String csv) {
        // The CSV travels as the plain-text body of the message, and a chooser is shown every
        // time.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, "Measured heights");
        i.putExtra(Intent.EXTRA_TEXT, csv);
        a.startActivity(Intent.createChooser(i, "Share the heights"));
    }

    // ---------- minimal curve drawn by hand (no charting library) ----------

    static final class Chart extends View {
        /**
         * The list must be sorted by ascending time, because the first and last records set the
         * time axis.
         */
        private final List<Store.Rec> recs;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        Chart(Context c, List<Store.Rec> recs) {
            super(c);
            this.recs = recs;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Context c = getContext();
            float w = getWidth(), h = getHeight();
            // The left margin leaves room for the cm labels, and the bottom margin for the date
            // labels.
            float left = Ui.dp(c, 52), right = Ui.dp(c, 16), top = Ui.dp(c, 14), bottom = Ui.dp(c, 28);
            canvas.drawColor(Ui.CARD);
            // The background is filled even when there are no records, so an empty chart shows as
            // a blank card.
            if (recs.isEmpty()) return;

            // The vertical range covers each reading's ± interval, not just its value.
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            long tMin = recs.get(0).time, tMax = recs.get(recs.size() - 1).time;
            for (Store.Rec r : recs) {
                lo = Math.min(lo, r.cm - r.pmCm);
                hi = Math.max(hi, r.cm + r.pmCm);
            }
            // A span under 4 cm becomes a 4 cm window around its middle. For example, one reading
            // of 120 ±0.5 gives 119.5..120.5, which becomes 118..122, and the 12% padding then
            // makes it 117.52..122.48.
            if (hi - lo < 4) {              // keep a readable useful range
                double mid = (hi + lo) / 2;
                lo = mid - 2;
                hi = mid + 2;
            }
            double padY = 0.12 * (hi - lo);
            lo -= padY;
            hi += padY;
            // a single timestamp would divide by zero: give the point a small halo
            if (tMax - tMin < 86_400_000L) {
                tMin -= 12 * 3_600_000L;
                tMax += 12 * 3_600_000L;
            }

            p.setTextSize(Ui.dp(c, 11));
            p.setStrokeWidth(Ui.dp(c, 1));
            // horizontal grid lines + labels in cm
            for (int g = 0; g <= 3; g++) {
                double v = lo + (hi - lo) * g / 3.0;
                float y = (float) (h - bottom - (v - lo) / (hi - lo) * (h - top - bottom));
                // A translucent white (alpha 0x33) for the grid lines.
                p.setColor(0x33FFFFFF);
                canvas.drawLine(left, y, w - right, y, p);
                p.setColor(Ui.DIM);
                canvas.drawText(String.format(Locale.US, "%.0f", v), Ui.dp(c, 8), y + Ui.dp(c, 4), p);
            }
            p.setColor(Ui.DIM);
            canvas.drawText(DAY.format(new Date(recs.get(0).time)), left, h - Ui.dp(c, 8), p);
            String endLabel = DAY.format(new Date(recs.get(recs.size() - 1).time));
            // The end date is right-aligned by subtracting its measured width from the right edge
            // of the plot.
            canvas.drawText(endLabel, w - right - p.measureText(endLabel), h - Ui.dp(c, 8), p);

            Path line = new Path();
            for (int i = 0; i < recs.size(); i++) {
                Store.Rec r = recs.get(i);
                // x is the time fraction between tMin and tMax scaled to the plot width. The day
                // widening above keeps the divisor nonzero.
                float px = (float) (left + (w - left - right) * ((double) (r.time - tMin) / (tMax - tMin)));
                float py = (float) (h - bottom - (r.cm - lo) / (hi - lo) * (h - top - bottom));
                if (i == 0) line.moveTo(px, py);
                else line.lineTo(px, py);
            }
            // The same Paint is reused for everything, so its style and width are set before each
            // kind of drawing.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Ui.dp(c, 2));
            p.setColor(Ui.FLOOR);
            canvas.drawPath(line, p);

            for (Store.Rec r : recs) {
                float px = (float) (left + (w - left - right) * ((double) (r.time - tMin) / (tMax - tMin)));
                float py = (float) (h - bottom - (h - top - bottom) * ((r.cm - lo) / (hi - lo)));
                // Converts the ± value in cm to pixels, using the same scale as the y mapping.
                float dpm = (float) (r.pmCm / (hi - lo) * (h - top - bottom));
                // this reading's ± range as a small vertical bar, then the point
                p.setStrokeWidth(Ui.dp(c, 1.5f));
                p.setColor(Ui.WARN);
                canvas.drawLine(px, py - dpm, px, py + dpm, p);
                // Fills the dot, then switches back to stroke for the next reading's bar.
                p.setStyle(Paint.Style.FILL);
                p.setColor(Color.WHITE);
                canvas.drawCircle(px, py, Ui.dp(c, 4), p);
                p.setStyle(Paint.Style.STROKE);
            }
            // Leaves the paint in fill style, so the text labels on the next draw are filled
            // rather than outlined.
            p.setStyle(Paint.Style.FILL);
        }
    }
}
