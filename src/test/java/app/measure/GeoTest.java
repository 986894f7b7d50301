package app.measure;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The measuring maths on pixels computed from scenes set up here. */
public class GeoTest {
    static final double W = 1080, H = 1440, F = 1000;

    /** Camera pitched down p degrees; scene point given as forward, left and up metres from the camera. */
    static double[] px(double pDeg, double fwd, double left, double up, double f) {
        double p = Math.toRadians(pDeg);
        double[] u = {0, Math.cos(p), Math.sin(p)}, fw = {0, Math.sin(p), -Math.cos(p)};
        double x = -left, y = fwd * fw[1] + up * u[1], z = fwd * fw[2] + up * u[2];
        return new double[]{W / 2 + f * x / -z, H / 2 - f * y / -z};
    }

    static Geo.Frame frame(double pDeg) {
        return new Geo.Frame(W, H, F, Kit.pitchedDown(pDeg));
    }

    static Geo.Mark mark(double[] p, boolean top, Geo.Mark parent) { return new Geo.Mark(p[0], p[1], top, parent); }

    // phone 1.50 m up pitched down 20°, floor point 3 m ahead, a 1.20 m pole on it, a second
    // floor point 4 m ahead and 1 m to the left
    final Geo.Frame fr = frame(20);
    final Geo.Mark f1 = mark(px(20, 3, 0, -1.5, F), false, null);
    final Geo.Mark t1 = mark(px(20, 3, 0, -0.3, F), true, f1);
    final Geo.Mark f2 = mark(px(20, 4, 1, -1.5, F), false, null);
    final List<Geo.Mark> marks = new ArrayList<>(Arrays.asList(f1, t1, f2));

    @Test public void floorModelWithEachScale() {
        Geo.Output o = Geo.floor(fr, marks, new Geo.Scale(0, 1.5, null, null), Geo.Noise.none());
        assertEquals("", o.problem);
        assertEquals(Arrays.asList("You → F1", "You → F2", "F1 → F2", "T1 height"), o.labels);
        assertEquals(3.0, o.values.get(0), 1e-6);
        assertEquals(Math.hypot(4, 1), o.values.get(1), 1e-6);
        assertEquals(Math.hypot(1, 1), o.values.get(2), 1e-6);
        assertEquals(1.2, o.values.get(3), 1e-6);
        // a known height, or a known floor distance, gives the same scene without the phone height
        o = Geo.floor(fr, marks, new Geo.Scale(1, 1.2, t1, null), Geo.Noise.none());
        assertEquals(3.0, o.values.get(0), 1e-6);
        o = Geo.floor(fr, marks, new Geo.Scale(2, Math.sqrt(2), f1, f2), Geo.Noise.none());
        assertEquals(1.2, o.values.get(3), 1e-6);
    }

    @Test public void floorScaleProblems() {
        String[] problems = {
            Geo.floor(fr, marks, new Geo.Scale(0, 0, null, null), Geo.Noise.none()).problem,
            Geo.floor(fr, Arrays.asList(f1, f2), new Geo.Scale(1, 1.2, t1, null), Geo.Noise.none()).problem,
            Geo.floor(fr, marks, new Geo.Scale(2, 1, f1, f1), Geo.Noise.none()).problem,
            Geo.floor(fr, marks, new Geo.Scale(2, 1, f1, null), Geo.Noise.none()).problem,
        };
        for (String p : problems) assertFalse(p.isEmpty());
        assertTrue(Geo.floor(fr, Arrays.asList(f1, f2), new Geo.Scale(1, 1.2, t1, null), Geo.Noise.none()).values.isEmpty());
    }

    @Test public void floorPointAboveTheHorizonHasNoDistance() {
        Geo.Mark sky = mark(px(20, 3, 0, 0.5, F), false, null);
        Geo.Output o = Geo.floor(fr, Arrays.asList(f1, sky), new Geo.Scale(0, 1.5, null, null), Geo.Noise.none());
        assertTrue(Double.isNaN(o.values.get(1)));
        assertTrue(Geo.elevation(fr.u, sky.x, sky.y, W, H, F) > 0);
    }

    @Test public void labelsAndParents() {
        assertEquals("T1", Geo.labelOf(marks, t1));
        assertEquals("F2", Geo.labelOf(marks, f2));
        assertEquals("?", Geo.labelOf(marks, new Geo.Mark(0, 0, false, null)));
        double[] overF2 = px(20, 4, 1, -0.5, F), beside = px(20, 4, -1.5, -0.5, F), below = px(20, 3, 0, -2.5, F);
        assertSame(f2, Geo.bestParent(fr, marks, overF2[0], overF2[1]));
        assertNull(Geo.bestParent(fr, marks, beside[0], beside[1]));
        assertNull(Geo.bestParent(fr, Arrays.asList(f1), below[0], below[1]));
    }

    @Test public void flatReference() {
        // a wall 2 m ahead, phone level: a 0.5 m reference and a 0.8 m length on it
        Geo.Frame lv = frame(0);
        List<Geo.Mark> m = Arrays.asList(mark(px(0, 2, 0, 0, F), false, null), mark(px(0, 2, 0.5, 0, F), false, null),
                mark(px(0, 2, 0, -0.3, F), false, null), mark(px(0, 2, 0, 0.5, F), false, null));
        Geo.Output o = Geo.flat(lv, m, 0.5, Geo.Noise.none());
        assertEquals(Arrays.asList("plane", "len"), o.kinds);
        assertEquals(2.0, o.values.get(0), 1e-6);
        assertEquals(0.8, o.values.get(1), 1e-6);
        assertFalse(Geo.flat(lv, m, 0, Geo.Noise.none()).problem.isEmpty());
        assertFalse(Geo.flat(lv, Arrays.asList(m.get(0), m.get(0)), 0.5, Geo.Noise.none()).problem.isEmpty());
    }

    @Test public void heightChartFitsTheRuler() {
        // phone 1.40 m up, pitched down 5°, a ruler on the wall 1.8 m ahead, a head at 1.234 m
        Geo.Frame c = frame(5);
        double[] refs = {1.0, 1.1, 1.2, 1.3};
        List<Geo.Mark> m = new ArrayList<>();
        for (double r : refs) m.add(mark(px(5, 1.8, 0.2, r - 1.4, F), false, null));
        assertFalse(Geo.chart(c, m.subList(0, 2), refs, Geo.Noise.none()).problem.isEmpty());
        m.add(mark(px(5, 1.8, 0, 1.234 - 1.4, F), false, null));
        Geo.Output o = Geo.chart(c, m, refs, Geo.Noise.none());
        assertEquals("head 1", o.labels.get(1));
        assertEquals(1.234, o.values.get(1), 1e-6);
        assertEquals(0, o.fitRms, 1e-9);
        m.get(1).y -= 40;   // a ruler mark tapped off its place
        assertTrue(Geo.chart(c, m, refs, Geo.Noise.none()).fitRms > 0.012);
    }

    @Test public void spreadGivesMarginsAndNaNWithoutValue() {
        Geo.Sigma s = new Geo.Sigma();
        s.tiltDeg = 0.5; s.lensRel = 0.03;
        Geo.Mark sky = mark(px(20, 3, 0, 0.5, F), false, null);
        List<Geo.Mark> m = Arrays.asList(f1, sky);
        double[] pm = Geo.spread(nz -> Geo.floor(fr, m, new Geo.Scale(0, 1.5, null, null), nz), 2, s, 200, 11L);
        assertTrue(pm[0] > 0.01 && pm[0] < 0.5);
        assertTrue(Double.isNaN(pm[1]));
        assertEquals("± ?", Geo.fmtPm(pm[1], 1));
        assertEquals("3.00 m", Geo.fmtLen(3.0));
        assertEquals("85.3 cm", Geo.fmtLen(0.853));
    }

    @Test public void lensFactorFromTwoPictures() {
        // the real lens is 5 % longer than the nominal one; a far target at 8° elevation
        double real = F * 1.05;
        double[] a = px(-10, 100, 0, 100 * Math.tan(Math.toRadians(8)), real);
        double[] b = px(5, 100, 0, 100 * Math.tan(Math.toRadians(8)), real);
        Geo.Frame fa = frame(-10), fb = frame(5);
        assertEquals(15, Geo.tiltDifferenceDeg(fa.u, fb.u), 1e-9);
        assertEquals(1.05, Geo.solveLensFactor(fa, a[0], a[1], fb, b[0], b[1]), 1e-6);
        // a target that moved: no factor makes the two elevations agree
        assertTrue(Double.isNaN(Geo.solveLensFactor(fa, a[0], a[1], fb, b[0], H - 1)));
    }
}
