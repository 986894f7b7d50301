/*
 * Loads the terms of use from the LICENSE.txt asset and shows them in a scrollable dark dialog.
 * text reads the whole asset into memory as UTF-8 and replaces each "{CONTACT}" with the
 * contact_email string resource. show puts that text in a selectable TextView inside a ScrollView.
 */
package app.measure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads the terms of use embedded in the APK (assets/LICENSE.txt),
 *  replacing the placeholder {CONTACT} by the contact e‑mail (strings.xml R.string.contact_email). */
final class License {
    private License() {
    }

    static String text(Context c) {
        try (InputStream in = c.getAssets().open("LICENSE.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace("{CONTACT}", c.getString(R.string.contact_email));
        } catch (Exception e) {
            // Any failure yields an empty string, so the dialog opens with an empty body instead
            // of the app crashing.
            return "";
        }
    }

    // ---------- terms of use dialog ----------

    static void show(Activity a) {
        TextView t = new TextView(a);
        t.setText(text(a));
        t.setTextSize(15);
        t.setTextColor(Color.parseColor("#E0E0E0"));
        t.setLineSpacing(0, 1.15f);
        t.setTextIsSelectable(true);
        // Converts 20 dp to rounded pixels, with half that amount above and below. For example,
        // density 2.625 gives 53 px sides and 26 px top and bottom.
        int pad = Math.round(20 * a.getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad / 2, pad, pad / 2);
        ScrollView sv = new ScrollView(a);
        sv.addView(t);
        // The null listener means OK only dismisses the dialog.
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Terms of use")
                .setView(sv)
                .setPositiveButton(a.getString(android.R.string.ok), null)
                .show();
    }
}
