/*
 * The start: brings the app up under Robolectric from MainActivity and makes the plugin calls of
 * -Dcall in order (comma-separated; plugin -Dplugin, default BelreLio), each with its JSON options
 * from -Doptions (an array when there are several calls), where a value "@N" or "@N.key" stands
 * for the N-th answer of the run or its key. Prints each answer and the service's events as they
 * arrive; the step tapWidget taps the home-screen widget. The user's part on the screens that the
 * app opens is done as AppHost.user says; -Dfolder is the folder picked. Named so that the test
 * run leaves it out; see README.
 */
package ru.belrelio.client;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Pattern EARLIER_ANSWER = Pattern.compile("@(\\d+)(?:\\.(\\w+))?");
    private Integer widget;

    /** The given options, each "@N" or "@N.key" value replaced by that earlier answer or its key. */
    private static JSObject options(JSONObject given, List<JSObject> answers) throws Exception {
        JSObject options = new JSObject();
        for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = given.get(key);
            Matcher earlier = EARLIER_ANSWER.matcher(String.valueOf(value));
            if (earlier.matches()) {
                JSObject answer = answers.get(Integer.parseInt(earlier.group(1)) - 1);
                value = earlier.group(2) == null ? answer : answer.get(earlier.group(2));
            }
            options.put(key, value);
        }
        return options;
    }

    /** Lets the app and its services run until the condition holds, doing the user's part on their screens. */
    private static void settle(MainActivity activity, File folder, BooleanSupplier until, int seconds) {
        AppHost.await(() -> {
            AppHost.user(activity, folder);
            return until.getAsBoolean();
        }, seconds);
    }

    /** Places the widget on the home screen once, taps it, follows what the tap opens, prints its label. */
    private void tapWidget(MainActivity activity, File folder) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        if (widget == null) widget = widgets.createWidget(VpnWidget.class, R.layout.vpn_widget);
        widgets.getViewFor(widget).findViewById(R.id.widget_root).performClick();
        settle(activity, folder, () -> false, 2);
        System.out.println("widget: " + ((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_status)).getText());
    }

    @Test
    public void call() throws Exception {
        MainActivity activity = AppHost.start();
        BiConsumer<String, JSObject> page = BelreLioService.events;
        BelreLioService.events = (event, data) -> {
            System.out.println("event " + event + ": " + data);
            page.accept(event, data);
        };
        String[] calls = System.getProperty("call", "status").split(",");
        String given = System.getProperty("options", "{}");
        JSONArray options = calls.length > 1 ? new JSONArray(given) : new JSONArray().put(new JSONObject(given));
        File folder = System.getProperty("folder") == null ? null : new File(System.getProperty("folder"));
        List<JSObject> answers = new ArrayList<>();
        for (int i = 0; i < calls.length; i++) {
            if (calls[i].equals("tapWidget")) {
                tapWidget(activity, folder);
                answers.add(null);
                continue;
            }
            AppHost.Answer answer = AppHost.call(activity, System.getProperty("plugin", "BelreLio"), calls[i],
                options(options.optJSONObject(i) == null ? new JSONObject() : options.getJSONObject(i), answers), 0);
            settle(activity, folder, () -> answer.done, Integer.parseInt(System.getProperty("wait", "60")));
            System.out.println(calls[i] + ": " + (answer.rejected != null ? "rejected: " + answer.rejected
                : answer.done ? "resolved: " + answer.resolved : "no answer yet"));
            answers.add(answer.resolved);
            settle(activity, folder, () -> false, 1);
        }
        // Lets the services it started run on for a while, printing the state they reach.
        settle(activity, folder, () -> false, Integer.parseInt(System.getProperty("linger", "0")));
        System.out.println("status: " + BelreLioService.getRuntimeStatus().toJson()
            + (shadowOf(activity).isTaskMovedToBack() ? ", task moved to back" : ""));
    }
}
