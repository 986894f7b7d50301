/*
 * Stand-in for androidx.camera.view.PreviewView. There is no camera device here: once a bound
 * controller streams, getBitmap() gives a plain opaque frame of the view's own size.
 */
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.FrameLayout;

public final class PreviewView extends FrameLayout {
    public enum ImplementationMode { COMPATIBLE }
    public enum ScaleType { FIT_CENTER }

    private CameraController controller;

    public PreviewView(Context context) { super(context); }

    public void setImplementationMode(ImplementationMode mode) {}

    public void setScaleType(ScaleType type) {}

    public void setController(CameraController controller) { this.controller = controller; }

    public Bitmap getBitmap() {
        if (controller == null || !controller.streaming() || getWidth() <= 0 || getHeight() <= 0) return null;
        Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.DKGRAY);
        return b;
    }
}
