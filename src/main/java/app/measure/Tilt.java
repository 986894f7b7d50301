/*
 * Turns gravity-sensor or accelerometer samples into a smoothed up direction and a steadiness
 * figure. onSensorChanged writes samples into a fixed 64-slot ring while holding the object's
 * lock. window() copies out the samples within 500 ms of the newest one, and now() and jitterDeg()
 * derive their values from that copy. Samples arrive only between start() and stop(), and a
 * direction set through setFake overrides both outputs.
 */
package app.measure;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/** Live "which way is up" from the phone's sensors: the gravity sensor when the hardware
 *  has one, else the accelerometer. Keeps a 500 ms ring of unit vectors for smoothing
 *  and jitter. */
final class Tilt implements SensorEventListener {
    private static final int CAP = 64;
    /**
     * 500 ms in nanoseconds, the unit of SensorEvent.timestamp.
     */
    private static final long WINDOW_NS = 500_000_000L;

    private final SensorManager sm;
    private final Sensor sensor;
    private final double[][] vectors = new double[CAP][3];
    private final long[] timestamps = new long[CAP];
    private int head, count;
    private double[] fake; // test mode: a fixed gravity direction

    Tilt(Context c) {
        sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        Sensor s = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
        // The accelerometer is used only when no gravity sensor exists; without a SensorManager
        // the sensor stays null, so available() is false unless a fake direction is set.
        if (s == null && sm != null) s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensor = s;
    }

    boolean available() {
        return fake != null || sensor != null;
    }

    String sensorName() {
        if (fake != null) return "test";
        return sensor == null
                ? "none"
                : sensor.getType() == Sensor.TYPE_GRAVITY ? "gravity sensor" : "accelerometer";
    }

    void start() {
        // Game-rate sampling; the ring keeps whatever arrived in the last 500 ms.
        if (sensor != null && sm != null)
            sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    void stop() {
        if (sm != null) sm.unregisterListener(this);
    }

    /** Force a fixed direction (test mode), or null to go back to the real sensor. */
    void setFake(double[] worldUp) {
        fake = worldUp == null ? null : Geo.unit(worldUp);
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        double[] g = {e.values[0], e.values[1], e.values[2]};
        // Near-zero readings carry no direction and are dropped.
        if (Geo.len(g) < 1e-3) return;
        synchronized (this) {
            vectors[head] = Geo.unit(g);
            timestamps[head] = e.timestamp;
            // head always points at the next slot to overwrite; once count reaches CAP, each new
            // sample replaces the oldest.
            head = (head + 1) % CAP;
            if (count < CAP) count++;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor s, int a) {}

    private synchronized double[][] window() {
        if (count == 0) return new double[0][];
        int newest = (head - 1 + CAP) % CAP;
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Walks backward from the newest sample, and adding 2*CAP keeps the index
            // non-negative: with head 0 and i 63, (0-1-63+128)%64 gives slot 0.
            int idx = (head - 1 - i + CAP * 2) % CAP;
            // The age is measured from the newest sample, not from the current clock, so a sensor
            // that stopped reporting keeps returning its last window.
            if (timestamps[newest] - timestamps[idx] > WINDOW_NS) break;
            out.add(vectors[idx]);
        }
        return out.toArray(new double[0][]);
    }

    /** Current world up (unit vector) or null before any sample arrives. */
    double[] now() {
        if (fake != null) return fake;
        double[][] w = window();
        if (w.length == 0) return null;
        double[] sum = {0, 0, 0};
        for (double[] v : w) sum = Geo.add(sum, v);
        return Geo.unit(sum);
    }

    /** Worst angle in the window versus the averaged direction, degrees. Test mode is
     *  perfectly steady by definition. */
    double jitterDeg() {
        if (fake != null) return 0;
        double[][] w = window();
        if (w.length < 3) return 99; // too little data to call it stable
        double[] mean = now();
        double worst = 0;
        // Largest deviation of any sample in the window from the direction of their summed
        // vectors.
        for (double[] v : w) worst = Math.max(worst, Geo.tiltDifferenceDeg(mean, v));
        return worst;
    }
}
