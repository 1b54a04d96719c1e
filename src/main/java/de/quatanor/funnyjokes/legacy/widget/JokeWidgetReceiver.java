/*
 * Handles widget broadcasts on a background thread. ACTION_NEXT, sent by the widget's next button,
 * advances through the stored pool. ACTION_REFRESH discards the pool and fetches a new one. A
 * missing intent, a missing action or any other action is ignored.
 */
package de.quatanor.funnyjokes.legacy.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JokeWidgetReceiver extends BroadcastReceiver {
    public static final String ACTION_NEXT = "de.quatanor.funnyjokes.legacy.widget.ACTION_NEXT";
    public static final String ACTION_REFRESH = "de.quatanor.funnyjokes.legacy.widget.ACTION_REFRESH";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        if (ACTION_NEXT.equals(intent.getAction())) JokeWidgetHelper.refreshAsync(context, true, false);
        else if (ACTION_REFRESH.equals(intent.getAction())) JokeWidgetHelper.refreshAsync(context, false, true);
    }
}
