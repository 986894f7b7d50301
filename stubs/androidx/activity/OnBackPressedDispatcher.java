/*
 * Stand-in for androidx.activity.OnBackPressedDispatcher: Back runs the last added enabled
 * callback, and with none enabled it falls back to the activity's own Back (finishing it).
 */
package androidx.activity;

import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public final class OnBackPressedDispatcher {
    private final Runnable fallback;
    private final List<OnBackPressedCallback> callbacks = new ArrayList<>();

    OnBackPressedDispatcher(Runnable fallback) { this.fallback = fallback; }

    public void addCallback(LifecycleOwner owner, OnBackPressedCallback callback) { callbacks.add(callback); }

    public void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).isEnabled()) { callbacks.get(i).handleOnBackPressed(); return; }
        }
        fallback.run();
    }
}
