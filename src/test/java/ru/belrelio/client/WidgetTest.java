/*
 * Tests the home-screen widget under Robolectric's ShadowAppWidgetManager. An offline tap opens
 * WidgetConnectActivity, which passes a widget request to the page. The page claims that request
 * exactly once and then connects. A tap while connected disconnects, and the widget's label
 * follows the service state. It also checks when returnFromWidget moves the task to the back.
 */
package ru.belrelio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    private String label(int id) {
        // Reads the status text from the widget's current views, so it shows the latest update the
        // app pushed.
        return ((TextView) widgets().getViewFor(id).findViewById(R.id.widget_status)).getText().toString();
    }

    private void tap(int id) {
        widgets().getViewFor(id).findViewById(R.id.widget_root).performClick();
    }

    /** Taps the offline widget and follows it to the page's connect, as the user and page would. */
    static MainActivity connectFromWidget(WidgetTest test, int id) {
        MainActivity activity = AppHost.start();
        test.tap(id);
        // The offline tap must start WidgetConnectActivity, which is then set up with that same
        // intent.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetConnectActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(WidgetConnectActivity.class, opened).setup();
        // MainActivity is resumed by hand after WidgetConnectActivity runs. Once queued work has
        // had a turn, the last JavaScript evaluated in the web view must mention belrelio-widget.
        activity.onResume();
        AppHost.await(() -> false, 0);
        assertTrue(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript()
            .contains("belrelio-widget"));
        // consumeWidgetRequest reports requested true on the first call and false on the next, so
        // a tap yields one request.
        assertTrue(AppHost.call(activity, "BelreLio", "consumeWidgetRequest", new JSObject(), 10)
            .resolved.getBool("requested"));
        assertFalse("claimed once", AppHost.call(activity, "BelreLio", "consumeWidgetRequest",
            new JSObject(), 10).resolved.getBool("requested"));
        AppHost.call(activity, "BelreLio", "connect",
            new JSObject().put("config", VpnTest.CONFIG).put("serverId", "de-1"), 0);
        AppHost.answer(activity, Activity.RESULT_OK, null);
        assertTrue(AppHost.await(() -> BelreLioService.getRuntimeStatus().connected, 10));
        return activity;
    }

    @Test
    public void offlineTapConnectsThroughThePageAndConnectedTapStops() {
        // createWidget places a widget and returns its id, and its label starts as the offline
        // string.
        int id = widgets().createWidget(VpnWidget.class, R.layout.vpn_widget);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.widget_offline), label(id));
        connectFromWidget(this, id);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.widget_connected), label(id));
        // A tap while connected stops the VPN; once the service is offline and queued work has
        // run, the label is offline again.
        tap(id);
        assertTrue(AppHost.await(() -> !BelreLioService.getRuntimeStatus().connected, 10));
        AppHost.await(() -> false, 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.widget_offline), label(id));
    }

    @Test
    public void returnFromWidgetMovesTheAppBackUnlessTheUserTouchedIt() {
        int id = widgets().createWidget(VpnWidget.class, R.layout.vpn_widget);
        MainActivity touched = AppHost.start();
        MainActivity activity = connectFromWidget(this, id);
        // The activity the user touched keeps its task in front when returnFromWidget is called
        // with the widget session. The untouched activity's returnFromWidget plugin call moves its
        // task back.
        touched.onUserInteraction();
        touched.returnFromWidget(WidgetConnectActivity.session.get());
        assertFalse(shadowOf(touched).isTaskMovedToBack());
        AppHost.call(activity, "BelreLio", "returnFromWidget", new JSObject(), 10);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
