/* Stand-in for androidx.camera.view.LifecycleCameraController: a controller bound to a lifecycle. */
package androidx.camera.view;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

public final class LifecycleCameraController extends CameraController {
    public LifecycleCameraController(Context context) {}

    public void bindToLifecycle(LifecycleOwner owner) { this.owner = owner; }
}
