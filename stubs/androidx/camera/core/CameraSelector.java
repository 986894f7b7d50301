/* Stand-in for androidx.camera.core.CameraSelector: names which camera to use (the back one). */
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {}
}
