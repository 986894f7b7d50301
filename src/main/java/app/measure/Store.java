/*
 * Keeps the app's settings and data in one private SharedPreferences file, each under its own key:
 * phone height as raw double bits, lens factors as a comma list, and objects, presets and the log
 * as tab-separated lines. The add and delete methods load the whole stored list, change it in
 * memory and write it all back with apply(). The parse methods skip malformed lines or tokens
 * instead of throwing, so a bad entry silently disappears at the next save. people and csv work on
 * a log that has already been loaded and do not touch storage.
 */
package app.measure;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/** Persists objects, lens calibration, presets and the measurement log in SharedPreferences. */
final class Store {
    /**
     * Single preferences file name, shared by every accessor through prefs().
     */
    private static final String PREFS = "measure";

    private Store() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Phone height in metres, 1.45 when never set. */
    static double phoneHeight(Context c) {
        // SharedPreferences has no double type, so the value is kept as the long bit pattern of
        // the double; the default is the bits of 1.45, so an unset key reads back exactly 1.45.
        return Double.longBitsToDouble(prefs(c).getLong("phoneHeight",
                Double.doubleToLongBits(1.45)));
    }

    static void setPhoneHeight(Context c, double m) {
        // Values outside the open range 0.2 to 3.0 m are dropped without notice and the previous
        // height stays; 3.0 itself is rejected.
        if (m > 0.2 && m < 3.0) prefs(c).edit()
                .putLong("phoneHeight", Double.doubleToLongBits(m)).apply();
    }

    /** Stored camera scale factors, newest last; unparsable entries are skipped. */
    static List<Double> lensFactors(Context c) {
        List<Double> out = new ArrayList<>();
        // An unset key gives the empty string, whose split yields one empty token that the isEmpty
        // check skips, so the result is an empty list.
        for (String t : prefs(c).getString("lens", "").split(","))
            try { if (!t.trim().isEmpty())
                    out.add(Double.parseDouble(t.trim())); } catch (NumberFormatException ignored) {}
        return out;
    }

    /** Average of the stored factors, 1.0 when never calibrated. */
    static double lensFactor(Context c) {
        List<Double> f = lensFactors(c);
        // An empty list returns 1, so a caller that multiplies by the factor sees no change;
        // stored factors 0.98 and 1.02 average to 1.00.
        if (f.isEmpty()) return 1;
        double s = 0;
        for (double v : f) s += v;
        return s / f.size();
    }

    static int lensCount(Context c) {
        return lensFactors(c).size();
    }

    /** Appends a factor, keeping only the last five. */
    static void addLensFactor(Context c, double f) {
        List<Double> fs = lensFactors(c);
        // Appending and then trimming from the front keeps the five newest; with five stored,
        // adding a sixth drops the oldest.
        fs.add(f);
        while (fs.size() > 5) fs.remove(0);
        StringBuilder sb = new StringBuilder();
        // Locale.US with five decimals keeps the decimal separator a dot, so it never clashes with
        // the comma delimiter that lensFactors splits on.
        for (double v : fs) sb.append(sb.length() == 0 ? "" : ",")
                .append(String.format(Locale.US, "%.5f", v));
        prefs(c).edit().putString("lens", sb.toString()).apply();
    }

    static void clearLens(Context c) {
        prefs(c).edit().remove("lens").apply();
    }

    /** Built-in objects used until the user saves a list of their own. */
    static List<Obj> defaults() {
        // Sizes are in metres, and 0 marks a dimension that is not used, the same convention that
        // num and dbl follow.
        List<Obj> d = new ArrayList<>();
        d.add(new Obj("Bank card", 0.0540, 0.0856, 0));
        d.add(new Obj("A4 paper", 0.0, 0.210, 0.297));
        return d;
    }

    static List<Obj> objects(Context c) {
        // Null means the key was never written, so the defaults apply; a saved empty list is
        // stored as an empty string, which parses to an empty list and does not bring the defaults
        // back.
        String raw = prefs(c).getString("objects", null);
        return raw == null ? defaults() : parse(raw);
    }

    static void saveObjects(Context c, List<Obj> list) {
        prefs(c).edit().putString("objects", format(list)).apply();
    }

    // One object per line: name<TAB>height<TAB>width<TAB>length.
    static String format(List<Obj> list) {
        StringBuilder sb = new StringBuilder();
        // Tabs and line breaks in the name become spaces because parse uses them as the field and
        // record separators.
        for (Obj o : list)
            sb.append(o.name.replace('\t', ' ').replace('\n', ' ').replace('\r', ' '))
              .append('\t').append(num(o.height)).append('\t').append(num(o.width))
              .append('\t').append(num(o.length)).append('\n');
        return sb.toString();
    }

    static List<Obj> parse(String raw) {
        List<Obj> out = new ArrayList<>();
        for (String line : raw.split("\n")) {
            // Limit -1 keeps trailing empty fields; a line with fewer than four columns or a blank
            // name is skipped.
            String[] p = line.split("\t", -1);
            if (p.length < 4 || p[0].trim().isEmpty()) continue;
            // dbl turns an unparsable or non-positive size into 0, so one bad number does not drop
            // the whole object.
            out.add(new Obj(p[0].trim(), dbl(p[1]), dbl(p[2]), dbl(p[3])));
        }
        return out;
    }

    static String chartList(Context c) {
        return prefs(c).getString("chartList", "100,150");
    }

    static void setChartList(Context c, String s) {
        prefs(c).edit().putString("chartList", s).apply();
    }

    /** A named pitch angle with its marks. */
    static final class Preset {
        String name;
        double pitchDeg;
        List<double[]> marks = new ArrayList<>(); // three numbers per mark

        Preset(String n, double p) {
            name = n;
            pitchDeg = p;
        }
    }

    /** Parses cm readings separated by commas, semicolons or whitespace into metres;
     *  non-positive and unparsable values are skipped. */
    static double[] parseReadings(String raw) {
        List<Double> v = new ArrayList<>();
        // Runs of commas, semicolons, spaces, tabs and newlines count as one separator; "150;
        // 162.5" gives 1.50 and 1.625 m. A leading separator produces an empty token, which fails
        // to parse and is skipped.
        for (String t : raw.split("[,; \\t\\n]+"))
            try {
                double cm = Double.parseDouble(t.trim().replace(',', '.'));
                if (cm > 0) v.add(cm / 100);
            } catch (NumberFormatException ignored) {}
        double[] out = new double[v.size()];
        for (int i = 0; i < out.length; i++) out[i] = v.get(i);
        return out;
    }

    static List<Preset> presets(Context c) {
        return parsePresets(prefs(c).getString("presets", ""));
    }

    static void savePresets(Context c, List<Preset> list) {
        prefs(c).edit().putString("presets", formatPresets(list)).apply();
    }

    static void addPreset(Context c, Preset p) {
        List<Preset> list = presets(c);
        // The name match ignores case, so saving "Door" replaces a stored "door"; the new preset
        // always goes to the end of the list.
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).name.equalsIgnoreCase(p.name)) {
                list.remove(i);
                break;
            }
        list.add(p);
        savePresets(c, list);
    }

    static void deletePreset(Context c, String name) {
        List<Preset> list = presets(c);
        // This match is case-sensitive, and only the first preset with an equal name is removed.
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).name.equals(name)) {
                list.remove(i);
                break;
            }
        savePresets(c, list);
    }

    // name<TAB>pitchDeg<TAB>mark;mark..., each mark three numbers joined by ':'
    static String formatPresets(List<Preset> list) {
        StringBuilder sb = new StringBuilder();
        for (Preset p : list) {
            // The pitch is kept to two decimals and the three numbers of each mark to 4, 5 and 5
            // decimals, so a save and reload rounds them.
            sb.append(clean(p.name)).append('\t')
              .append(String.format(Locale.US, "%.2f", p.pitchDeg)).append('\t');
            for (int i = 0; i < p.marks.size(); i++) {
                double[] m = p.marks.get(i);
                sb.append(i == 0 ? "" : ";")
                  .append(String.format(Locale.US, "%.4f:%.5f:%.5f", m[0], m[1], m[2]));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    static List<Preset> parsePresets(String raw) {
        List<Preset> out = new ArrayList<>();
        for (String line : raw.split("\n")) {
            String[] p = line.split("\t", -1);
            // A line needs at least the name, pitch and marks columns.
            if (p.length < 3 || p[0].trim().isEmpty()) continue;
            try {
                Preset pr = new Preset(p[0].trim(), Double.parseDouble(p[1].trim()));
                for (String t : p[2].split(";")) {
                    String[] q = t.split(":");
                    // A mark without exactly three colon-separated parts is skipped, but a bad
                    // number in a kept mark throws and discards the whole preset.
                    if (q.length == 3)
                        pr.marks.add(new double[] {
                                Double.parseDouble(q[0]), Double.parseDouble(q[1]),
                                Double.parseDouble(q[2]) });
                }
                // A preset with fewer than two valid marks is dropped on load, so one saved that
                // way is gone on the next read.
                if (pr.marks.size() >= 2) out.add(pr);
            } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    /** One logged measurement for a person. */
    static final class Rec {
        String person;
        long time;
        double cm; // height in cm
        double pmCm; // margin in cm
        String note;

        Rec(String p, long t, double c, double pm, String n) {
            person = p;
            time = t;
            cm = c;
            pmCm = pm;
            // A null note becomes empty, because csvField calls contains on it.
            note = n == null ? "" : n;
        }
    }

    static List<Rec> records(Context c) {
        return parseRecs(prefs(c).getString("log", ""));
    }

    static void saveRecords(Context c, List<Rec> list) {
        prefs(c).edit().putString("log", formatRecs(list)).apply();
    }

    static void addRecord(Context c, Rec r) {
        // New records go at the end, so the log stays in insertion order; csv sorts by time only
        // for export.
        List<Rec> list = records(c);
        list.add(r);
        saveRecords(c, list);
    }

    private static String clean(String s) {
        // Replaces the separators with spaces and trims; null becomes the empty string.
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }

    // person<TAB>timeMillis<TAB>cm<TAB>pmCm<TAB>note
    static String formatRecs(List<Rec> list) {
        StringBuilder sb = new StringBuilder();
        for (Rec r : list)
            sb.append(clean(r.person)).append('\t').append(r.time).append('\t')
              .append(String.format(Locale.US, "%.2f", r.cm)).append('\t')
              .append(String.format(Locale.US, "%.2f", r.pmCm)).append('\t')
              .append(clean(r.note)).append('\n');
        return sb.toString();
    }

    static List<Rec> parseRecs(String raw) {
        List<Rec> out = new ArrayList<>();
        for (String line : raw.split("\n")) {
            String[] p = line.split("\t", -1);
            // The person, time, height and margin columns are required; the note is optional and,
            // unlike the other fields, is not trimmed.
            if (p.length < 4 || p[0].trim().isEmpty()) continue;
            try {
                out.add(new Rec(p[0].trim(), Long.parseLong(p[1].trim()),
                        Double.parseDouble(p[2].trim()), Double.parseDouble(p[3].trim()),
                        p.length > 4 ? p[4] : ""));
            } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    /** Distinct person IDs present in the log, most recently active first. */
    static List<String> people(List<Rec> log) {
        // The insertion-ordered map keeps each person's latest time. The sort is stable, so people
        // with equal latest times keep their first-seen order: logs A@5, B@9, A@12 give [A, B].
        LinkedHashMap<String, Long> last = new LinkedHashMap<>();
        for (Rec r : log) {
            Long cur = last.get(r.person);
            if (cur == null || r.time > cur) last.put(r.person, r.time);
        }
        List<String> out = new ArrayList<>(last.keySet());
        out.sort((a, b) -> Long.compare(last.get(b), last.get(a)));
        return out;
    }

    private static String csvField(String s) {
        // Quotes a field only when it holds a comma or a double quote, and doubles the inner
        // quotes: Ann "A" becomes "Ann ""A""".
        return s.contains(",") || s.contains("\"")
                ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    /** CSV for export. Rows are time sorted, oldest first. onlyPerson null means everyone. */
    static String csv(List<Rec> log, String onlyPerson) {
        // Sorting a copy leaves the order of the caller's list untouched.
        List<Rec> sorted = new ArrayList<>(log);
        sorted.sort((a, b) -> Long.compare(a.time, b.time)); // oldest first
        // SimpleDateFormat uses the device's default time zone, so dates and times are shown in
        // local time.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat tod = new SimpleDateFormat("HH:mm", Locale.US);
        StringBuilder sb = new StringBuilder("person,date,time,height_cm,margin_cm,note\n");
        for (Rec r : sorted) {
            // Filtering after the sort keeps a single person's export oldest first as well.
            if (onlyPerson != null && !onlyPerson.equals(r.person)) continue;
            Date d = new Date(r.time);
            sb.append(csvField(r.person)).append(',').append(day.format(d)).append(',')
              .append(tod.format(d)).append(',')
              .append(String.format(Locale.US, "%.1f", r.cm)).append(',')
              .append(String.format(Locale.US, "%.1f", r.pmCm)).append(',')
              .append(csvField(r.note)).append('\n');
        }
        return sb.toString();
    }

    // 0 means the dimension is not used for this object.
    private static String num(double m) {
        // Negative values are written as 0 too, the same as unused dimensions.
        return m > 0 ? String.format(Locale.US, "%.4f", m) : "0";
    }

    private static double dbl(String s) {
        try {
            double v = Double.parseDouble(s.trim());
            // Zero and negative sizes both read back as 0, the unused marker.
            return v > 0 ? v : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Object with its name and sizes in metres, built by defaults and parse.
     */
    static final class Obj {
        String name;
        double height;
        double width;
        double length;

        Obj(String n, double h, double w, double l) {
            name = n;
            height = h;
            width = w;
            length = l;
        }
    }
}
