/*
 * What the app knows about its own version. The app never goes online: updates come through the
 * app store. afterReplaced runs from UpdateReceiver once the store has replaced the app; it records
 * the new version and posts a notification, and the next start shows that update once.
 */
package app.measure;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.Toast;

final class UpdateCheck {
    /** The notification's small icon; UpdateReceiver sets it to the app's own. */
    static int SMALL_ICON = android.R.drawable.stat_sys_download_done;

    private static final String PREFS = "update";
    private static final String CHANNEL = "updates";

    private UpdateCheck() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void afterReplaced(Context c) {
        prefs(c).edit().putString("updated", versionLine(c)).apply();
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, label(c), NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        nm.notify(1, new Notification.Builder(c, CHANNEL)
                .setSmallIcon(SMALL_ICON)
                .setContentTitle(c.getString(R.string.app_name) + " updated")
                .setContentText(versionLine(c))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }

    /** Shows a recorded update once, then forgets it. */
    static void auto(Activity a) {
        String v = prefs(a).getString("updated", null);
        if (v == null) return;
        prefs(a).edit().remove("updated").apply();
        new AlertDialog.Builder(a).setTitle(a.getString(R.string.app_name) + " updated")
                .setMessage("Now running " + v + ".").setPositiveButton(R.string.ok, null).show();
    }

    static String label(Context c) { return c.getString(R.string.set_update_title); }

    static String versionLine(Context c) {
        try {
            PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return "version " + p.versionName + " (" + p.getLongVersionCode() + ")";
        } catch (Exception e) {
            return "version ?";
        }
    }

    static void status(Activity a) {
        new AlertDialog.Builder(a).setTitle(label(a))
                .setMessage(versionLine(a) + "\n\n" + a.getString(R.string.set_update_note))
                .setPositiveButton("Open the store", (d, w) -> {
                    try {
                        a.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + a.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(a, "No app store is installed.", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.ok, null).show();
    }
}
