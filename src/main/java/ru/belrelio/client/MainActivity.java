/*
 * Capacitor host activity that registers three plugins before super.onCreate builds the bridge,
 * then clears the WebView cache. It records the last user interaction so that returnFromWidget
 * moves the task to the back only if startedAt is after the last touch and under two minutes old,
 * the window has focus and the VPN is connected. onResume signals the web page when a widget
 * request is pending.
 */
package ru.belrelio.client;

import android.os.Bundle;
import android.os.SystemClock;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private long lastTouch;

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        lastTouch = SystemClock.elapsedRealtime();
    }

    void returnFromWidget(long startedAt) {
        if (startedAt > lastTouch
            && SystemClock.elapsedRealtime() - startedAt < 120_000
            && hasWindowFocus()
            && BelreLioService.getRuntimeStatus().connected) {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getBridge() == null || !WidgetConnectActivity.hasRequest()) return;
        getBridge().triggerWindowJSEvent("belrelio-widget");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(BelreLioAndroidPlugin.class);
        registerPlugin(MusicLibraryPlugin.class);
        registerPlugin(SkinFilesPlugin.class);
        super.onCreate(savedInstanceState);
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().clearCache(true);
        }
    }
}
