/* Stand-in for androidx.camera.core.AspectRatio: the 4:3 constant the app asks for. */
package androidx.camera.core;

public final class AspectRatio {
    public static final int RATIO_4_3 = 0;

    private AspectRatio() {}
}
