/*
 * Home-screen widget that shows the VPN state and acts as a toggle. render reads the service's
 * runtime status and sets the label. It also sets the tap action: while connected or connecting it
 * sends a STOP broadcast back to this provider, otherwise it opens WidgetConnectActivity. refresh
 * may be called from any thread and posts rendering to the main looper using the application
 * context. onReceive handles STOP by disconnecting and refreshing, and passes other actions to the
 * default dispatch so onUpdate still runs.
 */
package ru.belrelio.client;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

public final class VpnWidget extends AppWidgetProvider {
    private static final String STOP = "ru.belrelio.client.WIDGET_STOP";
    /**
     * Bound to the main looper, so render always runs on the UI thread when reached through
     * refresh.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static void refresh(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        MAIN.post(() -> {
            AppWidgetManager manager = AppWidgetManager.getInstance(app);
            int[] ids = manager.getAppWidgetIds(new ComponentName(app, VpnWidget.class));
            // Skips rendering when no widget is placed.
            if (ids.length > 0) render(app, manager, ids);
        });
    }

    private static void render(Context context, AppWidgetManager manager, int[] ids) {
        BelreLioService.RuntimeStatus state = BelreLioService.getRuntimeStatus();
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.vpn_widget);
        // Connected takes precedence over connecting.
        int label = state.connected ? R.string.widget_connected
                : state.connecting ? R.string.widget_connecting : R.string.widget_offline;
        view.setTextViewText(R.id.widget_status, context.getString(label));
        // Both intents use request code 0, and FLAG_UPDATE_CURRENT makes each render replace the
        // earlier pending intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent click = state.connected || state.connecting
                ? PendingIntent.getBroadcast(context, 0,
                new Intent(context, VpnWidget.class).setAction(STOP), flags)
                : PendingIntent.getActivity(context, 0,
                new Intent(context, WidgetConnectActivity.class), flags);
        view.setOnClickPendingIntent(R.id.widget_root, click);
        manager.updateAppWidget(ids, view);
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        render(context, manager, ids);
    }

    @Override public void onReceive(Context context, Intent intent) {
        if (!STOP.equals(intent.getAction())) {
            super.onReceive(context, intent);
            return;
        }
        BelreLioService.RuntimeStatus state = BelreLioService.getRuntimeStatus();
        // Status is read again, so a stale tap after disconnecting only refreshes the widget.
        if (state.connected || state.connecting) BelreLioService.disconnect(context);
        refresh(context);
    }
}
