/*
 * Holds the app's dark colour palette and the factory methods that build styled text, buttons,
 * number and text fields and layout params in code, converting each size from dp to pixels through
 * dp(). Aspect is a container that forces its children into a 3:4 portrait box.
 */
package app.measure;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** Small UI constants and helpers shared across the app's screens. */
final class Ui {
    private Ui() {}

    static final int BG = Color.parseColor("#14171C");
    static final int CARD = Color.parseColor("#1F252D");
    static final int CHIP = Color.parseColor("#2A313A"); // default button fill
    static final int TXT = 0xFFFFFFFF;
    static final int DIM = Color.parseColor("#9AA5B1");
    static final int ACCENT = Color.parseColor("#1F5F8B");
    // Status colours: good, warning, bad.
    static final int GOOD = Color.parseColor("#4CC38A");
    static final int WARN = Color.parseColor("#FFC83D");
    static final int BAD = Color.parseColor("#FF6B6B");
    static final int FLOOR = Color.parseColor("#37D5FF");
    static final int TOPC = Color.parseColor("#FF9F43");

    static int dp(Context c, float dp) {
        // Rounds dp times the display density to whole pixels: 12 dp at density 2.75 gives 33 px.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context c, String s, int sp, int color) {
        TextView tv = new TextView(c);
        tv.setText(s);
        // With a single argument, setTextSize takes the size in sp.
        tv.setTextSize(sp);
        tv.setTextColor(color);
        return tv;
    }

    /** Rounded-corner background fill. */
    static GradientDrawable round(Context c, int color, int radiusDp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(dp(c, radiusDp));
        return gd;
    }

    static TextView button(Context c, String label, View.OnClickListener onClick) {
        // Uses the default CHIP fill.
        return button(c, label, CHIP, onClick);
    }

    static TextView button(Context c, String label, int fill, View.OnClickListener onClick) {
        TextView b = text(c, label, 15, TXT);
        b.setGravity(android.view.Gravity.CENTER);
        b.setPadding(dp(c, 12), dp(c, 9), dp(c, 12), dp(c, 9));
        b.setBackground(round(c, fill, 10));
        b.setOnClickListener(onClick);
        return b;
    }

    static LinearLayout.LayoutParams lp(Context c, int w, int h, float weight, int mdp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        // The same dp margin goes on all four sides.
        p.setMargins(dp(c, mdp), dp(c, mdp), dp(c, mdp), dp(c, mdp));
        return p;
    }

    /** Single-line decimal number field. */
    static EditText number(Context c, String value, String hint) {
        EditText e = new FixedCursorEditText(c);
        // Opens a decimal-number keyboard, but the value is still read back as text and goes
        // through parse(), which also accepts a comma.
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        e.setSingleLine(true);
        e.setText(value);
        e.setHint(hint);
        e.setTextColor(TXT);
        e.setHintTextColor(DIM);
        e.setTextSize(16);
        e.setBackground(round(c, CARD, 8));
        e.setPadding(dp(c, 10), dp(c, 8), dp(c, 10), dp(c, 8));
        return e;
    }

    /** Single-line text field that capitalises sentences. */
    static EditText line(Context c, String value, String hint) {
        EditText e = new FixedCursorEditText(c);
        // The styling matches number(); only the input type differs.
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        e.setSingleLine(true);
        e.setText(value);
        e.setHint(hint);
        e.setTextColor(TXT);
        e.setHintTextColor(DIM);
        e.setTextSize(16);
        e.setBackground(round(c, CARD, 8));
        e.setPadding(dp(c, 10), dp(c, 8), dp(c, 10), dp(c, 8));
        return e;
    }

    /** Parse a decimal field, NaN when it is not a number. Comma is accepted as the
     *  decimal separator. */
    static double parse(String s) {
        if (s == null) return Double.NaN;
        try {
            // A comma becomes a dot, so "1,5" parses as 1.5; empty or unparsable text gives NaN,
            // which callers must check with Double.isNaN.
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Meters to a whole-centimeter string when there is no fraction, else 1 decimal. */
    static String cm(double m) {
        double cm = m * 100;
        // Within 0.005 cm of a whole number no decimals are printed: 1.5 m gives "150", while
        // 1.625 m gives "162.5", and Locale.US keeps the dot.
        return Math.abs(cm - Math.rint(cm)) < 0.005
                ? String.valueOf((long) Math.rint(cm))
                : String.format(Locale.US, "%.1f", cm);
    }

    static ViewGroup.LayoutParams match() {
        return new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** A FrameLayout that sizes itself and its children to exactly 3:4 (width:height),
     *  as large as fits. */
    static final class Aspect extends FrameLayout {
        Aspect(Context c) {
            super(c);
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            int w = MeasureSpec.getSize(wSpec);
            int h = MeasureSpec.getSize(hSpec);
            // With no height limit, the height is treated as unbounded, so the width decides the
            // size.
            if (MeasureSpec.getMode(hSpec) == MeasureSpec.UNSPECIFIED) h = Integer.MAX_VALUE;
            // 1080 by 1200 px available gives 900 by 1200, while 1080 by 2000 gives 1080 by 1440.
            int outW = Math.min(w, h * 3 / 4); // hard cap: 3:4 within any container size
            int outH = outW * 4 / 3;
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).measure(
                        MeasureSpec.makeMeasureSpec(outW, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(outH, MeasureSpec.EXACTLY));
            setMeasuredDimension(outW, outH);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }
}
