/*
 * The back camera's lens as Camera2 reports it: focal length and physical sensor size in mm.
 * Without such a camera a plain fallback is kept and says so. focalPx turns it into the focal
 * length in pixels of a w x h picture.
 */
package app.measure;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.SizeF;

import java.util.Locale;

final class Cam {
    private Cam() {}

    static final class Info {
        final double focalMm, sensorW, sensorH;
        /** False when the numbers are the fallback, not the camera's own. */
        final boolean fromCamera;

        Info(double focalMm, double sensorW, double sensorH, boolean fromCamera) {
            this.focalMm = focalMm; this.sensorW = sensorW; this.sensorH = sensorH; this.fromCamera = fromCamera;
        }
    }

    static Info info(Context c) {
        try {
            CameraManager cm = (CameraManager) c.getSystemService(Context.CAMERA_SERVICE);
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics ch = cm.getCameraCharacteristics(id);
                Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
                float[] f = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                SizeF s = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK
                        && f != null && f.length > 0 && s != null)
                    return new Info(f[0], s.getWidth(), s.getHeight(), true);
            }
        } catch (Exception e) {
            // no readable camera: the fallback below
        }
        // A typical phone main camera: 4 mm lens on a 5.6 x 4.2 mm sensor.
        return new Info(4.0, 5.6, 4.2, false);
    }

    /** The long side of the picture spans the long side of the sensor. */
    static double focalPx(Info i, int w, int h) {
        return i.focalMm * Math.max(w, h) / Math.max(i.sensorW, i.sensorH);
    }

    static String describe(Info i, int w, int h) {
        return String.format(Locale.US, "Camera: %s lens %.2f mm, sensor %.2f × %.2f mm, %.0f px focal length at %d × %d.",
                i.fromCamera ? "back" : "no camera found, assumed", i.focalMm, i.sensorW, i.sensorH, focalPx(i, w, h), w, h);
    }
}
