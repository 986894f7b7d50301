/*
 * Turns the payment numbers read from Cfg into handoffs to installed payment apps. Numbers are
 * reduced to digits with a 46 prefix, and messages are cut to a short safe character set.
 * openSwish sends a web link and then a JSON data link, each pinned to SWISH_PKG. openVipps
 * instead copies the "+"-prefixed number to the clipboard and opens the first installed VIPPS_PKGS
 * app. Both return 0 when opened, 1 when no app is installed, and 2 for a bad number or failed
 * launch.
 */
package app.measure;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/**
 * Opens Swish and Vipps in their own apps from the configured numbers.
 * For Vipps/MobilePay the recipient number is copied to the clipboard and
 * the app is opened.
 */
final class Pay {

    /**
     * Used both to check installation and to pin the view intents to this app.
     */
    static final String SWISH_PKG = "se.bankgirot.swish";
    /**
     * Checked in array order; the first installed package is used.
     */
    static final String[] VIPPS_PKGS = { "no.dnb.vipps", "dk.danskebank.mobilepay" };

    private Pay() {}

    /** Keep only digits, normalized to a 46 prefix. Empty here means invalid. */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            if (Character.isDigit(raw.charAt(i))) d.append(raw.charAt(i));
        }
        String s = d.toString();
        // "0046701234567" becomes "46701234567" and "0701234567" becomes "46701234567"; digits
        // already starting with 46 are kept.
        if (s.startsWith("0046")) s = s.substring(2);
        else if (s.startsWith("0")) s = "46" + s.substring(1);
        // Accepts 46 plus 8 to 10 digits, 10 to 12 digits in all; anything else returns "".
        return s.matches("46\\d{8,10}") ? s : "";
    }

    static String vippsNumber(String raw) {
        String n = swishNumber(raw);
        return n.isEmpty() ? "" : "+" + n;
    }

    /** Keeps at most 50 simple characters of the message. */
    static String cleanMessage(String m) {
        if (m == null) return "";
        StringBuilder out = new StringBuilder();
        // Characters that are dropped don't count toward the 50, and the trim after can make the
        // result shorter.
        for (int i = 0; i < m.length() && out.length() < 50; i++) {
            char c = m.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) out.append(c);
        }
        return out.toString().trim();
    }

    static String swishUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        StringBuilder u = new StringBuilder("https://app.swish.nu/1/p/sw/?sw=").append(n);
        String msg = cleanMessage(message);
        if (!msg.isEmpty()) u.append("&msg=").append(Uri.encode(msg));
        return u.toString();
    }

    /** swish:// link carrying the payee and message as JSON. */
    static String swishDataUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        // The JSON is built by hand: the number is digits only, and backslashes and quotes are
        // stripped from the message so its string literal stays intact.
        StringBuilder json = new StringBuilder("{\"version\":1,\"payee\":{\"value\":\"").append(n)
                .append("\",\"editable\":false}");
        if (!msg.isEmpty()) {
            json.append(",\"message\":{\"value\":\"").append(msg.replace("\\", "").replace("\"", ""))
                    .append("\",\"editable\":false}");
        }
        json.append("}");
        // The whole JSON is percent-encoded into a single data parameter.
        return "swish://payment?data=" + Uri.encode(json.toString());
    }

    static boolean installed(Context c, String pkg) {
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    static boolean swishAvailable() { return !swishNumber(Cfg.swishRaw()).isEmpty(); }
    static boolean vippsAvailable() { return !vippsNumber(Cfg.vippsRaw()).isEmpty(); }

    /** 0 opened, 1 Swish missing, 2 invalid/failed handoff. */
    static int openSwish(Activity a, String message) {
        String url = swishUrl(Cfg.swishRaw(), message);
        // An invalid number returns 2 before installation is checked.
        if (url.isEmpty()) return 2;
        if (!installed(a, SWISH_PKG)) return 1;
        // try the web link first, then the swish:// data link
        for (String u : new String[]{ url, swishDataUrl(Cfg.swishRaw(), message) }) {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)).setPackage(SWISH_PKG));
                return 0;
            } catch (ActivityNotFoundException | SecurityException e) {
                // fall through to the next link
            }
        }
        return 2;
    }

    /** 0 opened, 1 Vipps/MobilePay missing, 2 invalid/failed handoff. */
    static int openVipps(Activity a) {
        String n = vippsNumber(Cfg.vippsRaw());
        if (n.isEmpty()) return 2;
        String pkg = null;
        for (String p : VIPPS_PKGS)
            if (installed(a, p)) { pkg = p; break; }
        if (pkg == null) return 1;
        // This opens the app's main screen; the number reaches it only through the clipboard.
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return 2;
        // Copied before launching so the number is already on the clipboard when the app opens.
        copySensitive(a, n);
        try {
            a.startActivity(launch);
            return 0;
        } catch (ActivityNotFoundException | SecurityException e) {
            return 2;
        }
    }

    private static void copySensitive(Context c, String text) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        // From API 33, EXTRA_IS_SENSITIVE tells the system to hide the content in clipboard
        // previews.
        if (Build.VERSION.SDK_INT >= 33) {
            PersistableBundle pb = new PersistableBundle();
            pb.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(pb);
        }
        cm.setPrimaryClip(clip);
    }
}
