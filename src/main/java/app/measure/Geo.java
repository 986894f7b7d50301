/*
 * The measuring maths. A picture is a Frame: its size, the focal length in px and u, the unit
 * "world up" vector in device coordinates (x right, y up, z out of the screen, so the camera looks
 * along -z). The pixel (ix, iy) is the camera ray (ix - w/2, h/2 - iy, -f); the horizon is where
 * that ray is square to u, u0·x + u1·y = u2·f, the line MarkView draws. The floor model puts
 * floor points where their rays meet the floor one phone height below the camera; the flat
 * reference and the height chart put marks on an upright plane square to the view. Each
 * computation takes a Noise, so spread can rerun it with random tilt, lens and tapping errors
 * for the ± margins.
 */
package app.measure;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

final class Geo {
    /** Standard deviation of a tapped position, in picture px, for the ± margins. */
    private static final double TAP_PX = 1.5;

    private Geo() {}

    // ---- vectors ----

    static double len(double[] v) { return Math.sqrt(dot(v, v)); }

    static double[] unit(double[] v) {
        double l = len(v);
        return new double[]{v[0] / l, v[1] / l, v[2] / l};
    }

    static double[] add(double[] a, double[] b) { return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]}; }

    private static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }

    private static double[] mul(double[] a, double k) { return new double[]{a[0] * k, a[1] * k, a[2] * k}; }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /** The part of v square to the unit vector u. */
    private static double[] flatten(double[] v, double[] u) { return add(v, mul(u, -dot(v, u))); }

    // ---- the model ----

    static final class Frame {
        final double w, h, f;
        final double[] u;

        Frame(double w, double h, double f, double[] u) { this.w = w; this.h = h; this.f = f; this.u = u; }
    }

    /** A tapped point in picture px; a top mark stands straight above its parent floor mark. */
    static final class Mark {
        double x, y;
        boolean top;
        Mark parent;

        Mark(double x, double y, boolean top, Mark parent) { this.x = x; this.y = y; this.top = top; this.parent = parent; }
    }

    /** The one known length of the floor model: kind 0 phone height, 1 height of top mark a, 2 floor distance a-b. */
    static final class Scale {
        int kind;
        double value;
        Mark a, b;

        Scale(int kind, double value, Mark a, Mark b) { this.kind = kind; this.value = value; this.a = a; this.b = b; }
    }

    /** The likely errors: tilt in degrees, focal length as a fraction. */
    static final class Sigma {
        double tiltDeg, lensRel;
    }

    /** One draw of errors: added to u (radians), a factor on f, and px offsets per mark index. */
    static final class Noise {
        final double[] du;
        final double lens;
        final double[] dx, dy;

        Noise(double[] du, double lens, double[] dx, double[] dy) { this.du = du; this.lens = lens; this.dx = dx; this.dy = dy; }

        static Noise none() { return new Noise(new double[3], 1, new double[0], new double[0]); }
    }

    interface Run { Output go(Noise nz); }

    /** Parallel lists of values (metres), labels and kinds; problem is "" when numbers can be given. */
    static final class Output {
        final List<Double> values = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        final List<String> kinds = new ArrayList<>();
        String problem = "";
        double fitRms;

        void add(double v, String label, String kind) { values.add(v); labels.add(label); kinds.add(kind); }

        Output fail(String why) { values.clear(); labels.clear(); kinds.clear(); problem = why; return this; }
    }

    private static double[] up(Frame fr, Noise nz) { return unit(add(fr.u, nz.du)); }

    /** The camera ray through mark m, with the noise of its index in marks. */
    private static double[] ray(Frame fr, Noise nz, List<Mark> marks, Mark m) {
        int i = marks.indexOf(m);
        double dx = i >= 0 && i < nz.dx.length ? nz.dx[i] : 0, dy = i >= 0 && i < nz.dy.length ? nz.dy[i] : 0;
        return new double[]{m.x + dx - fr.w / 2.0, fr.h / 2.0 - m.y - dy, -fr.f * nz.lens};
    }

    // ---- labels ----

    /** "F1", "F2", ... for floor marks and "T1", ... for top marks, in tapping order. */
    static String labelOf(List<Mark> marks, Mark m) {
        int n = 0;
        for (Mark k : marks) {
            if (k.top == m.top) n++;
            if (k == m) return (m.top ? "T" : "F") + n;
        }
        return "?";
    }

    /**
     * The floor mark whose upright line passes closest to the tap (within 6 % of the picture's
     * width) with the tap above it, or null.
     */
    static Mark bestParent(Frame fr, List<Mark> marks, double ix, double iy) {
        Mark tap = new Mark(ix, iy, true, null), best = null;
        double[] t = unit(ray(fr, Noise.none(), marks, tap));
        double bestPx = 0.06 * fr.w;
        for (Mark m : marks) {
            if (m.top) continue;
            double[] d = unit(ray(fr, Noise.none(), marks, m));
            if (dot(t, fr.u) <= dot(d, fr.u)) continue;
            double[] n = cross(d, fr.u);
            if (len(n) < 1e-9) continue;
            double px = Math.abs(dot(t, unit(n))) * fr.f;
            if (px < bestPx) { bestPx = px; best = m; }
        }
        return best;
    }

    // ---- floor model ----

    /** Where the floor mark lies with the camera 1 m above the floor, or null at or above the horizon. */
    private static double[] onFloor(double[] d, double[] u) {
        double down = -dot(d, u);
        return down <= 1e-12 ? null : mul(d, 1.0 / down);
    }

    /** Height of top mark t above its parent with the camera 1 m up; NaN when it can't be had. */
    private static double heightOf(Frame fr, Noise nz, List<Mark> marks, Mark t, double[] u) {
        if (t.parent == null || !marks.contains(t.parent)) return Double.NaN;
        double[] p = onFloor(ray(fr, nz, marks, t.parent), u);
        if (p == null) return Double.NaN;
        double[] e = ray(fr, nz, marks, t), eh = flatten(e, u), ph = flatten(p, u);
        double s = dot(ph, eh) / dot(eh, eh);
        return 1 + s * dot(e, u);
    }

    static Output floor(Frame fr, List<Mark> marks, Scale scale, Noise nz) {
        Output o = new Output();
        double[] u = up(fr, nz);
        List<Mark> floors = new ArrayList<>();
        List<double[]> at = new ArrayList<>();
        for (Mark m : marks) if (!m.top) { floors.add(m); at.add(onFloor(ray(fr, nz, marks, m), u)); }

        double k;
        if (scale.kind == 0) {
            if (scale.value <= 0) return o.fail("type your phone's height above the floor.");
            k = scale.value;
        } else if (scale.kind == 1) {
            if (scale.a == null || !marks.contains(scale.a)) return o.fail("place a Top point and choose it as the known height.");
            String l = labelOf(marks, scale.a);
            if (scale.value <= 0) return o.fail("type the real height of " + l + ".");
            double h1 = heightOf(fr, nz, marks, scale.a, u);
            if (!(h1 > 1e-9)) return o.fail(l + " must be above the Floor point it stands on, and that one below the horizon.");
            k = scale.value / h1;
        } else {
            if (scale.a == null || scale.b == null || !marks.contains(scale.a) || !marks.contains(scale.b))
                return o.fail("place two Floor points and choose them as the known distance.");
            if (scale.a == scale.b) return o.fail("choose two different Floor points for the known distance.");
            String l = labelOf(marks, scale.a) + " and " + labelOf(marks, scale.b);
            if (scale.value <= 0) return o.fail("type the real distance between " + l + ".");
            double[] pa = at.get(floors.indexOf(scale.a)), pb = at.get(floors.indexOf(scale.b));
            if (pa == null || pb == null) return o.fail(l + " must both lie below the horizon.");
            double d1 = len(add(pa, mul(pb, -1)));
            if (d1 < 1e-9) return o.fail(l + " are at the same place.");
            k = scale.value / d1;
        }

        for (int i = 0; i < floors.size(); i++) {
            double[] p = at.get(i);
            o.add(p == null ? Double.NaN : k * len(flatten(p, u)), "You → " + labelOf(marks, floors.get(i)), "dist");
        }
        for (int i = 1; i < floors.size(); i++) {
            double[] p = at.get(i - 1), q = at.get(i);
            o.add(p == null || q == null ? Double.NaN : k * len(add(p, mul(q, -1))),
                    labelOf(marks, floors.get(i - 1)) + " → " + labelOf(marks, floors.get(i)), "span");
        }
        for (Mark m : marks) if (m.top) o.add(k * heightOf(fr, nz, marks, m, u), labelOf(marks, m) + " height", "height");
        return o;
    }

    // ---- the upright plane square to the view ----

    /** Where mark m lies on an upright plane 1 m ahead, square to the view; null if it can't. */
    private static double[] onWall(Frame fr, Noise nz, List<Mark> marks, Mark m, double[] u) {
        double[] n = flatten(new double[]{0, 0, -1}, u);
        if (len(n) < 1e-6) return null;
        n = unit(n);
        double[] d = ray(fr, nz, marks, m);
        double dn = dot(d, n);
        return dn <= 1e-12 ? null : mul(d, 1.0 / dn);
    }

    static Output flat(Frame fr, List<Mark> marks, double knownMetres, Noise nz) {
        Output o = new Output();
        double[] u = up(fr, nz);
        if (marks.size() < 2) return o.fail("tap the other end of the length you know.");
        if (knownMetres <= 0) return o.fail("type the known length between the two ref points.");
        List<double[]> at = new ArrayList<>();
        for (Mark m : marks) {
            double[] p = onWall(fr, nz, marks, m, u);
            if (p == null) return o.fail("hold the phone upright, facing the surface.");
            at.add(p);
        }
        double ref = len(add(at.get(0), mul(at.get(1), -1)));
        if (ref < 1e-9) return o.fail("the two ref points are at the same place.");
        double k = knownMetres / ref;
        o.add(k, "Distance to the surface", "plane");
        for (int i = 2; i + 1 < marks.size(); i += 2)
            o.add(k * len(add(at.get(i), mul(at.get(i + 1), -1))), "Length " + (i + 1) + " → " + (i + 2), "len");
        return o;
    }

    /**
     * The first refs.length marks sit on a ruler on the wall; reading = a + b·z is fitted to their
     * heights z on the plane 1 m ahead, so b is the wall's distance. Each later mark is a head.
     */
    static Output chart(Frame fr, List<Mark> marks, double[] refs, Noise nz) {
        Output o = new Output();
        double[] u = up(fr, nz);
        int n = refs.length;
        if (marks.size() < n) return o.fail("tap the ruler mark that reads " + Ui.cm(refs[marks.size()])
                + " cm (" + (marks.size() + 1) + " of " + n + ").");
        double[] z = new double[marks.size()];
        for (int i = 0; i < z.length; i++) {
            double[] p = onWall(fr, nz, marks, marks.get(i), u);
            if (p == null) return o.fail("hold the phone upright, facing the wall.");
            z[i] = dot(p, u);
        }
        double mz = 0, mr = 0;
        for (int i = 0; i < n; i++) { mz += z[i] / n; mr += refs[i] / n; }
        double szz = 0, szr = 0;
        for (int i = 0; i < n; i++) { szz += (z[i] - mz) * (z[i] - mz); szr += (z[i] - mz) * (refs[i] - mr); }
        if (szz < 1e-18) return o.fail("the ruler marks are all at the same height: tap marks further apart.");
        double b = szr / szz, a = mr - b * mz;
        if (Math.abs(b) < 1e-9) return o.fail("the ruler readings must differ.");
        double ss = 0;
        for (int i = 0; i < n; i++) { double r = refs[i] - (a + b * z[i]); ss += r * r; }
        o.fitRms = Math.sqrt(ss / n);
        o.add(b, "Distance to the wall", "plane");
        for (int i = n; i < z.length; i++) o.add(a + b * z[i], "head " + (i - n + 1), "chart");
        return o;
    }

    // ---- error margins ----

    /** For each value of run, the ±95 % half-width over count noisy reruns; NaN where there is none. */
    static double[] spread(Run run, int nMarks, Sigma sigma, int count, long seed) {
        Output base = run.go(Noise.none());
        int nv = base.values.size();
        double[] sum = new double[nv], sq = new double[nv];
        int[] got = new int[nv];
        Random r = new Random(seed);
        double tilt = Math.toRadians(sigma.tiltDeg);
        for (int c = 0; c < count; c++) {
            double[] dx = new double[nMarks], dy = new double[nMarks];
            for (int i = 0; i < nMarks; i++) { dx[i] = r.nextGaussian() * TAP_PX; dy[i] = r.nextGaussian() * TAP_PX; }
            Noise nz = new Noise(new double[]{r.nextGaussian() * tilt, r.nextGaussian() * tilt, r.nextGaussian() * tilt},
                    1 + r.nextGaussian() * sigma.lensRel, dx, dy);
            Output o = run.go(nz);
            if (o.values.size() != nv) continue;
            for (int i = 0; i < nv; i++) {
                double v = o.values.get(i);
                if (Double.isNaN(v) || Double.isInfinite(v)) continue;
                sum[i] += v; sq[i] += v * v; got[i]++;
            }
        }
        double[] pm = new double[nv];
        for (int i = 0; i < nv; i++) {
            if (got[i] < 2 || Double.isNaN(base.values.get(i))) { pm[i] = Double.NaN; continue; }
            double mean = sum[i] / got[i];
            pm[i] = 1.96 * Math.sqrt(Math.max(0, (sq[i] - got[i] * mean * mean) / (got[i] - 1)));
        }
        return pm;
    }

    // ---- angles and the lens calibration ----

    /** Angle in radians of the ray through pixel (x, y) above the horizon. */
    static double elevation(double[] u, double x, double y, double w, double h, double f) {
        double[] d = unit(new double[]{x - w / 2.0, h / 2.0 - y, -f});
        return Math.asin(Math.max(-1, Math.min(1, dot(d, unit(u)))));
    }

    static double tiltDifferenceDeg(double[] u1, double[] u2) {
        return Math.toDegrees(Math.atan2(len(cross(u1, u2)), dot(u1, u2)));
    }

    /**
     * The factor k on f that gives the far target the same elevation in both pictures: the root
     * nearest 1 in 0.5..2, or NaN when there is none.
     */
    static double solveLensFactor(Frame fr1, double x1, double y1, Frame fr2, double x2, double y2) {
        double best = Double.NaN, step = 0.005;
        double k0 = 0.5, g0 = lensGap(fr1, x1, y1, fr2, x2, y2, k0);
        for (double k1 = k0 + step; k1 <= 2.0 + 1e-9; k1 += step) {
            double g1 = lensGap(fr1, x1, y1, fr2, x2, y2, k1);
            if (g0 == 0 || g0 * g1 < 0) {
                double lo = k0, hi = k1, glo = g0;
                for (int i = 0; i < 60 && g0 != 0; i++) {
                    double mid = (lo + hi) / 2, gm = lensGap(fr1, x1, y1, fr2, x2, y2, mid);
                    if (glo * gm <= 0) hi = mid; else { lo = mid; glo = gm; }
                }
                double root = g0 == 0 ? k0 : (lo + hi) / 2;
                if (Double.isNaN(best) || Math.abs(root - 1) < Math.abs(best - 1)) best = root;
            }
            k0 = k1; g0 = g1;
        }
        return best;
    }

    private static double lensGap(Frame fr1, double x1, double y1, Frame fr2, double x2, double y2, double k) {
        return elevation(fr1.u, x1, y1, fr1.w, fr1.h, fr1.f * k) - elevation(fr2.u, x2, y2, fr2.w, fr2.h, fr2.f * k);
    }

    // ---- formatting ----

    static String fmtCm(double m) { return String.format(Locale.US, "%.1f cm", m * 100); }

    static String fmtPmCm(double pm) { return Double.isNaN(pm) ? "± ?" : String.format(Locale.US, "± %.1f cm", pm * 100); }

    static String fmtLen(double m) {
        return Math.abs(m) >= 1 ? String.format(Locale.US, "%.2f m", m) : fmtCm(m);
    }

    /** The margin in the unit fmtLen gives the value. */
    static String fmtPm(double pm, double v) {
        if (Double.isNaN(pm)) return "± ?";
        return Math.abs(v) >= 1 ? String.format(Locale.US, "± %.2f m", pm) : fmtPmCm(pm);
    }
}
