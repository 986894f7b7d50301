/*
 * Replaces the platform text caret with a bar this view paints itself. The constructor hides the
 * system cursor: a transparent cursor drawable on API 29 and later, otherwise cursor visibility is
 * turned off. onDraw gives the bar's paint the current text color, however it was set. Selection
 * and focus changes invalidate the view, so onDraw repaints the bar when it moves or must
 * disappear.
 */
package app.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Layout;
import android.view.Gravity;
import android.widget.EditText;

/**
 * EditText that hides the system caret and draws its own plain bar, in the text color,
 * at the cursor position while the field is focused and nothing is selected.
 */
public class FixedCursorEditText extends EditText {
    private final Paint bar = new Paint();

    public FixedCursorEditText(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT >= 29) {
            setTextCursorDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            setCursorVisible(false);
        }
        // Starts the bar with the color in effect at construction; onDraw takes the current one
        // again before each bar.
        bar.setColor(getCurrentTextColor());
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        bar.setColor(color);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        invalidate();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        int at = getSelectionStart();
        // A selection start of -1 means there is no cursor. The bar is drawn only with focus and a
        // collapsed selection.
        if (layout == null || !isFocused() || at < 0 || at != getSelectionEnd()) return;
        int line = layout.getLineForOffset(at);
        // Layout positions are relative to the text area, so the left compound padding and the top
        // extended padding move them into view coordinates. A field taller than its text moves the
        // text down by all (bottom gravity) or half (centered) of the room left, as TextView does.
        int room = getMeasuredHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom() - layout.getHeight();
        int g = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        int off = room <= 0 || g == Gravity.TOP ? 0 : g == Gravity.BOTTOM ? room : room >> 1;
        float x = layout.getPrimaryHorizontal(at) + getCompoundPaddingLeft();
        float top = layout.getLineTop(line) + getExtendedPaddingTop() + off;
        float bottom = layout.getLineBottom(line) + getExtendedPaddingTop() + off;
        // The width is 2 dp, but never under 2 px. For example, density 0.75 gives 2 px and
        // density 3 gives 6 px.
        float w = Math.max(2f, 2f * getResources().getDisplayMetrics().density);
        bar.setColor(getCurrentTextColor());
        canvas.drawRect(x, top, x + w, bottom, bar);
    }
}
