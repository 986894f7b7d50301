/*
 * Stand-in for androidx.camera.view.CameraController. There is no camera device here: it only
 * keeps the settings the app makes, and whether it is bound to a lifecycle.
 */
package androidx.camera.view;

import androidx.camera.core.CameraSelector;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public abstract class CameraController {
    public static final int IMAGE_CAPTURE = 1;

    LifecycleOwner owner;

    public void setCameraSelector(CameraSelector selector) {}

    public void setEnabledUseCases(int useCases) {}

    public void setPreviewTargetSize(OutputSize size) {}

    public void setZoomRatio(float ratio) {}

    /** Streams while the bound owner is at least started. */
    boolean streaming() {
        return owner != null && owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    public static final class OutputSize {
        public OutputSize(int aspectRatio) {}
    }
}
