/*
 * Acts only on the broadcast sent after this app is updated: it sets UpdateCheck's small icon and
 * then runs its afterReplaced step.
 */
package app.measure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Runs the post-update step when this app's package has been replaced. */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        if (intent == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        UpdateCheck.SMALL_ICON = R.drawable.ic_dot;
        UpdateCheck.afterReplaced(c);
    }
}
