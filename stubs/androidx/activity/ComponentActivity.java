/*
 * Stand-in for androidx.activity.ComponentActivity (not served by the registries): an Activity
 * that is a LifecycleOwner and owns an OnBackPressedDispatcher. Only the members the app calls.
 */
package androidx.activity;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public class ComponentActivity extends Activity implements LifecycleOwner {
    private final Registry lifecycle = new Registry();
    private final OnBackPressedDispatcher dispatcher = new OnBackPressedDispatcher(this::finish);

    @Override public Lifecycle getLifecycle() { return lifecycle; }

    public OnBackPressedDispatcher getOnBackPressedDispatcher() { return dispatcher; }

    @Override public void onBackPressed() { dispatcher.onBackPressed(); }

    @Override protected void onCreate(Bundle b) { super.onCreate(b); lifecycle.move(Lifecycle.Event.ON_CREATE); }
    @Override protected void onStart() { super.onStart(); lifecycle.move(Lifecycle.Event.ON_START); }
    @Override protected void onResume() { super.onResume(); lifecycle.move(Lifecycle.Event.ON_RESUME); }
    @Override protected void onPause() { lifecycle.move(Lifecycle.Event.ON_PAUSE); super.onPause(); }
    @Override protected void onStop() { lifecycle.move(Lifecycle.Event.ON_STOP); super.onStop(); }
    @Override protected void onDestroy() { lifecycle.move(Lifecycle.Event.ON_DESTROY); super.onDestroy(); }

    /** The activity's lifecycle state, told to LifecycleEventObservers as it changes. */
    private final class Registry extends Lifecycle {
        private State state = State.INITIALIZED;
        private final List<LifecycleObserver> observers = new ArrayList<>();

        void move(Event e) {
            state = e.getTargetState();
            // Only LifecycleEventObserver observers are called here. The real registry also
            // delivers to DefaultLifecycleObserver ones.
            for (LifecycleObserver o : new ArrayList<>(observers))
                if (o instanceof LifecycleEventObserver) ((LifecycleEventObserver) o).onStateChanged(ComponentActivity.this, e);
        }

        /**
         * The real LifecycleRegistry replays events to bring a new observer up to the current
         * state. This stub only stores it.
         */
        @Override public void addObserver(LifecycleObserver o) { observers.add(o); }
        @Override public void removeObserver(LifecycleObserver o) { observers.remove(o); }
        @Override public State getCurrentState() { return state; }
    }
}
