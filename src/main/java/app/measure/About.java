/*
 * The About dialog: icon, name, version and tagline, with an OK button. Where Pay has a valid
 * number it adds a Swish and a Vipps button for a donation, and says so when the handoff fails.
 */
package app.measure;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

final class About {
    private About() {}

    static void show(Activity a, String icon, String appName, String versionName, String tagline) {
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle(icon + "  " + appName)
                .setMessage("Version " + versionName + "\n\n" + tagline)
                .setPositiveButton(R.string.ok, null);
        if (Pay.swishAvailable())
            b.setNeutralButton("Swish", (d, w) -> tell(a, Pay.openSwish(a, appName), "Swish"));
        if (Pay.vippsAvailable())
            b.setNegativeButton("Vipps", (d, w) -> tell(a, Pay.openVipps(a), "Vipps"));
        b.show();
    }

    /** Pay's result 1 is a missing app and 2 a bad number or failed handoff; 0 needs no word. */
    private static void tell(Activity a, int result, String app) {
        if (result == 1) Toast.makeText(a, app + " is not installed.", Toast.LENGTH_LONG).show();
        else if (result == 2) Toast.makeText(a, app + " could not be opened.", Toast.LENGTH_LONG).show();
    }
}
