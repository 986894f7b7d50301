/*
 * Displays a bitmap scaled to fit the view and draws the caller's marks over it as ringed crosses
 * with labels. Top marks get a dashed line to their parent, an optional dashed horizon line can be
 * shown, and a magnified loupe appears while a mark is dragged. One transform (scale, tx, ty) maps
 * image pixels to view pixels and is shared by drawing, hit-testing and dragging. Touch-down on a
 * mark starts a drag that writes new coordinates straight into that mark; touch-down elsewhere
 * pans, two fingers pinch-zoom, and a short tap on the picture is reported in image pixels through
 * Listener.
 */
package app.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/** Renders the picture, marks, horizon line and a loupe during point-drag. */
final class MarkView extends View {

    /**
     * tapped only fires for a tap that lands inside the bitmap, with image-pixel coordinates.
     * selected fires on touch-down over a mark. moved fires with done=false on every drag step and
     * once with done=true on release.
     */
    interface Listener {
        void tapped(float imageX, float imageY);
        void selected(Geo.Mark m);
        /** done=true when a drag ends. */
        void moved(Geo.Mark m, boolean done);
    }

    /** Per-mark label + role color. */
    interface Labels {
        String label(Geo.Mark m);
        int color(Geo.Mark m);
    }

    // ---- model ----
    private Bitmap bmp;
    /**
     * Refilled by setMarks, but the mark objects are the caller's, so a drag writes new x and y
     * into the caller's marks.
     */
    private final List<Geo.Mark> marks = new ArrayList<>();
    /**
     * Compared by reference in onDraw to give the selected mark a white ring and a thicker stroke.
     */
    private Geo.Mark selected;
    /**
     * Components 0..2 act as ux, uy, uz in drawHorizon's line equation, and horizonF is the f in
     * that equation.
     */
    private double[] horizonUp;   // 3D up-direction through eye-level (null = hide line)
    private double horizonF;

    // ---- view transform (image px -> view px) ----
    private float scale = 1f, tx, ty;
    /**
     * Fit scale from fit(). Pinch zoom keeps scale between minScale and 12 × minScale, so the
     * picture never shrinks below fitting the view.
     */
    private float minScale = 1f;

    /**
     * When null, marks are drawn in Ui.FLOOR with empty labels.
     */
    private Labels labels;

    // ---- gesture state ----
    private static final int M_NONE = 0, M_PAN = 1, M_PINCH = 2, M_DRAG = 3;
    /**
     * Set on ACTION_DOWN to M_DRAG or M_PAN, switched to M_PINCH when a second finger lands, and
     * back to M_NONE on release or cancel.
     */
    private int mode = M_NONE;
    private Geo.Mark dragging;
    /**
     * downX/downY hold the first touch for the slop test, and lastX/lastY the previous pan point.
     * lastDist, lastMx and lastMy hold the previous pinch spread and midpoint. offX/offY hold the
     * view offset from the finger to the grabbed mark's centre.
     */
    private float downX, downY, lastX, lastY, lastDist, lastMx, lastMy, offX, offY;
    /**
     * Becomes true once a pan passes the slop; if it stays false, release is treated as a tap.
     */
    private boolean moved;
    private Listener listener;
    private final float slop;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for the loupe's circular clip so no Path is allocated per frame.
     */
    private final Path clip = new Path();

    MarkView(Context c) {
        super(c);
        slop = ViewConfiguration.get(c).getScaledTouchSlop();
        textPaint.setTextSize(Ui.dp(c, 14));
        textPaint.setFakeBoldText(true);
        // Black shows in the letterbox bands around the fitted bitmap.
        setBackgroundColor(Color.BLACK);
    }

    void setListener(Listener l) { listener = l; }
    void setLabels(Labels l) { labels = l; }
    /**
     * A new bitmap resets zoom and pan to the fitted view.
     */
    void setBitmap(Bitmap b) { bmp = b; fit(); invalidate(); }
    void showAll() { fit(); invalidate(); }

    void setMarks(List<Geo.Mark> m, Geo.Mark sel) {
        marks.clear();
        marks.addAll(m);
        selected = sel;
        invalidate();
    }

    /** Display-only 3D horizon line (null to hide). */
    void setHorizon(double[] up, double f) { horizonUp = up; horizonF = f; invalidate(); }

    // ---------- geometry ----------

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        fit();
    }

    /**
     * Letterbox fit, e.g. a 1080×1920 view and a 4000×3000 bitmap: min(0.27, 0.64) = 0.27, giving
     * a 1080×810 picture with tx = 0 and ty = (1920−810)/2 = 555. Before layout the size is zero,
     * so it returns early and onSizeChanged calls it again.
     */
    private void fit() {
        if (bmp == null || getWidth() == 0 || getHeight() == 0) return;
        minScale = Math.min((float) getWidth() / bmp.getWidth(), (float) getHeight() / bmp.getHeight());
        scale = minScale;
        tx = (getWidth() - bmp.getWidth() * scale) / 2f;
        ty = (getHeight() - bmp.getHeight() * scale) / 2f;
    }

    /**
     * view = image × scale + t; ix/iy invert this. Drawing, hit tests and drags all use these, so
     * they stay aligned.
     */
    private float sx(float ix) { return ix * scale + tx; }
    private float sy(float iy) { return iy * scale + ty; }
    private float ix(float vx) { return (vx - tx) / scale; }
    private float iy(float vy) { return (vy - ty) / scale; }

    // ---------- drawing ----------

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (bmp == null) return;

        // The bitmap is drawn through the transform inside save/restore, so everything drawn
        // afterwards uses plain view coordinates.
        c.save();
        c.translate(tx, ty); c.scale(scale, scale);
        c.drawBitmap(bmp, 0, 0, null);
        c.restore();

        // Drawn before the marks so marks sit on top of the line.
        drawHorizon(c);

        final float r = Ui.dp(getContext(), 11);
        for (Geo.Mark m : marks) {
            float x = sx((float) m.x), y = sy((float) m.y);
            int col = labels != null ? labels.color(m) : Ui.FLOOR;

            if (m.top && m.parent != null) { // connector from the parent mark to this top mark
                paint.setColor(col);
                paint.setStrokeWidth(Ui.dp(getContext(), 1.5f));
                paint.setStyle(Paint.Style.STROKE);
                // The dash effect is cleared straight after, so later strokes with the shared
                // paint are solid.
                paint.setPathEffect(new DashPathEffect(
                        new float[]{Ui.dp(getContext(), 5), Ui.dp(getContext(), 4)}, 0));
                c.drawLine(sx((float) m.parent.x), sy((float) m.parent.y), x, y, paint);
                paint.setPathEffect(null);
            }

            drawCross(c, x, y, r, col, m == selected);

            String lab = labels != null ? labels.label(m) : "";
            // Each label is drawn twice: a black copy shifted 1 px, then the coloured text on top
            // as a shadow.
            textPaint.setColor(Color.BLACK);
            c.drawText(lab, x + r + Ui.dp(getContext(), 2) + 1, y - r + 1, textPaint);
            textPaint.setColor(col);
            c.drawText(lab, x + r + Ui.dp(getContext(), 2), y - r, textPaint);
        }

        // Drawn last so the loupe covers marks and labels.
        if (mode == M_DRAG && dragging != null) drawLoupe(c, dragging);
    }

    /**
     * Hollow ring with arms running from a small clear gap at the centre out
     * past the ring, so the centre itself stays unobstructed. Colour comes
     * from {@link Labels}.
     */
    private void drawCross(Canvas c, float x, float y, float r, int col, boolean sel) {
        float gap = Ui.dp(getContext(), 3); // clear centre
        float arm = r + Ui.dp(getContext(), 7); // arm end, past the ring
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Ui.dp(getContext(), sel ? 2.2f : 1.6f));
        // contrasting dark halo so the mark stays visible over ANY pixels
        paint.setColor(Color.BLACK);
        c.drawCircle(x, y, r + 1f, paint);
        // A selected mark gets a white ring while its arms keep the role colour.
        paint.setColor(sel ? Color.WHITE : col);
        c.drawCircle(x, y, r, paint);
        paint.setColor(col);
        c.drawLine(x - arm, y, x - gap, y, paint);
        c.drawLine(x + gap, y, x + arm, y, paint);
        c.drawLine(x, y - arm, x, y - gap, paint);
        c.drawLine(x, y + gap, x, y + arm, paint);
    }

    /** Eye level projected to image space, extended over the picture. Display only. */
    private void drawHorizon(Canvas c) {
        if (horizonUp == null || bmp == null) return;
        if (Math.abs(horizonUp[1]) < 0.05) return; // looking straight up/down — no horizon
        double w = bmp.getWidth();
        double h = bmp.getHeight();
        double ix0 = -w / 2.0, ix1 = w / 2.0; // centred px from the principal point
        // all world points on the eye-level plane project to one line:
        //   ux*ixp + uy*iyp = uz*f  ->  iyp = (uz*f - ux*ixp)/uy,  iy = H/2 - iyp
        double iyp0 = (horizonUp[2] * horizonF - horizonUp[0] * ix0) / horizonUp[1];
        // The same equation at the right edge; the two ends define the whole line.
        double iyp1 = (horizonUp[2] * horizonF - horizonUp[0] * ix1) / horizonUp[1];
        float x0 = sx(0), y0 = sy((float) (h / 2.0 - iyp0));
        float x1 = sx((float) w), y1 = sy((float) (h / 2.0 - iyp1));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Ui.dp(getContext(), 1.5f));
        paint.setColor(Ui.WARN);
        paint.setPathEffect(new DashPathEffect(
                new float[]{Ui.dp(getContext(), 10), Ui.dp(getContext(), 7)}, 0));
        c.drawLine(x0, y0, x1, y1, paint);
        paint.setPathEffect(null);
        textPaint.setColor(Ui.WARN);
        // The label sits just above the left end of the line.
        c.drawText("eye level / horizon", x0 + Ui.dp(getContext(), 6),
                y0 - Ui.dp(getContext(), 5), textPaint);
    }

    private void drawLoupe(Canvas c, Geo.Mark m) {
        float rad = Ui.dp(getContext(), 62);
        float cx = getWidth() / 2f;
        // The loupe goes to the bottom when the mark is in the top 42% of the view, otherwise to
        // the top, keeping it away from the mark.
        float cy = sy((float) m.y) < getHeight() * 0.42f
                ? getHeight() - rad - Ui.dp(getContext(), 8) : rad + Ui.dp(getContext(), 8);
        // Three times the current zoom, never under 2; e.g. scale 0.27 gives 0.81, raised to 2.
        float ls = Math.max(scale * 3f, 2f); // loupe scale

        c.save();
        clip.reset(); clip.addCircle(cx, cy, rad, Path.Direction.CW);
        c.clipPath(clip);
        // Black fill shows where the magnified area runs past the bitmap edge.
        c.drawColor(Color.BLACK);
        // Translating by c − m × ls puts the mark's image point exactly at the loupe centre (cx,
        // cy).
        c.translate(cx - (float) m.x * ls, cy - (float) m.y * ls);
        c.scale(ls, ls);
        c.drawBitmap(bmp, 0, 0, null);
        c.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Ui.dp(getContext(), 2)); paint.setColor(Color.WHITE);
        c.drawCircle(cx, cy, rad, paint);
        paint.setStrokeWidth(Ui.dp(getContext(), 1)); paint.setColor(labels != null ? labels.color(m) : Ui.FLOOR);
        // Crosshair with a 4 dp gap, so the magnified point itself stays visible.
        c.drawLine(cx - rad, cy, cx - Ui.dp(getContext(), 4), cy, paint);
        c.drawLine(cx + Ui.dp(getContext(), 4), cy, cx + rad, cy, paint);
        c.drawLine(cx, cy - rad, cx, cy - Ui.dp(getContext(), 4), paint);
        c.drawLine(cx, cy + Ui.dp(getContext(), 4), cx, cy + rad, paint);
    }

    // ---------- touch ----------

    private Geo.Mark hit(float vx, float vy) {
        // Returns the nearest mark within 30 dp, or null. The strict < keeps the earlier mark on
        // an exact tie.
        Geo.Mark best = null;
        double bd = Ui.dp(getContext(), 30); // touch hit radius
        for (Geo.Mark m : marks) {
            double d = Math.hypot(sx((float) m.x) - vx, sy((float) m.y) - vy);
            if (d < bd) { bd = d; best = m; }
        }
        return best;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // With no bitmap, touches are consumed and ignored.
        if (bmp == null) return true;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops ancestor views from taking over the gesture once it starts.
                getParent().requestDisallowInterceptTouchEvent(true);
                downX = lastX = e.getX(); downY = lastY = e.getY();
                moved = false;
                Geo.Mark h = hit(downX, downY);
                if (h != null) {
                    mode = M_DRAG; dragging = h;
                    offX = sx((float) h.x) - downX; offY = sy((float) h.y) - downY; // grab at touch point
                    if (listener != null) listener.selected(h);
                } else mode = M_PAN;
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch, which replaces any drag or pan; clearing
                // dragging stops the drag branches from running.
                if (e.getPointerCount() == 2) {
                    mode = M_PINCH; dragging = null;
                    lastDist = dist(e);
                    lastMx = (e.getX(0) + e.getX(1)) / 2f;
                    lastMy = (e.getY(0) + e.getY(1)) / 2f;
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (mode == M_DRAG && dragging != null) {
                    // The grab offset is applied, then the point is mapped to image pixels and
                    // clamped to [0, width−1] and [0, height−1].
                    float vx = e.getX() + offX, vy = e.getY() + offY;
                    float nx = Math.max(0, Math.min(bmp.getWidth() - 1, ix(vx)));
                    float ny = Math.max(0, Math.min(bmp.getHeight() - 1, iy(vy)));
                    dragging.x = nx; dragging.y = ny;
                    if (listener != null) listener.moved(dragging, false);
                    invalidate();
                } else if (mode == M_PINCH && e.getPointerCount() >= 2) {
                    float d = dist(e);
                    float mx = (e.getX(0) + e.getX(1)) / 2f, my = (e.getY(0) + e.getY(1)) / 2f;
                    tx += mx - lastMx; ty += my - lastMy; // pan with fingers
                    // lastDist of 0 (fingers on one spot) gives factor 1 instead of dividing by
                    // zero.
                    float f = lastDist > 0 ? d / lastDist : 1f;
                    float ns = Math.max(minScale, Math.min(minScale * 12f, scale * f));
                    // Recomputed after clamping so the anchor maths uses the scale change that
                    // actually happens.
                    f = ns / scale;
                    // Zooms about the midpoint: e.g. mx = 500, tx = 100, f = 2 gives tx = 500 −
                    // 400×2 = −300, and the image point under mx is still (500−100)/s =
                    // (500+300)/(2s).
                    tx = mx - (mx - tx) * f; ty = my - (my - ty) * f;
                    scale = ns;
                    lastDist = d; lastMx = mx; lastMy = my;
                    invalidate();
                } else if (mode == M_PAN) {
                    float dx = e.getX() - lastX, dy = e.getY() - lastY;
                    // lastX keeps updating inside the slop, so the movement before panning starts
                    // is never applied.
                    if (!moved && Math.hypot(e.getX() - downX, e.getY() - downY) > slop) moved = true;
                    if (moved) { tx += dx; ty += dy; invalidate(); }
                    lastX = e.getX(); lastY = e.getY();
                }
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting a finger ends the pinch; the remaining finger does nothing until the
                // next touch-down.
                if (mode == M_PINCH) mode = M_NONE;
                return true;

            case MotionEvent.ACTION_UP:
                if (mode == M_DRAG && dragging != null) {
                    Geo.Mark d = dragging;
                    dragging = null; mode = M_NONE;
                    if (listener != null) listener.moved(d, true);
                    invalidate();
                } else if (mode == M_PAN && !moved) {
                    // a tap within the touch slop: treat as a place-tap
                    mode = M_NONE;
                    float imageX = ix(e.getX()), imageY = iy(e.getY());
                    // Taps outside the bitmap, such as in the letterbox bands, are dropped.
                    if (listener != null && imageX >= 0 && imageY >= 0 && imageX < bmp.getWidth() && imageY < bmp.getHeight()) {
                        listener.tapped(imageX, imageY);
                    }
                } else {
                    mode = M_NONE;
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A cancel ends a drag without moved(done=true); the mark keeps its last dragged
                // position.
                mode = M_NONE; dragging = null; invalidate();
                return true;
        }
        return true;
    }

    /**
     * Spread between pointers 0 and 1 only; any further fingers are ignored.
     */
    private static float dist(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }
}
