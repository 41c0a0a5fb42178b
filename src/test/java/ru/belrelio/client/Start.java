/*
 * The start: brings the app up under Robolectric from MainActivity and makes one plugin call,
 * named by -Dplugin (default BelreLio) and -Dcall, with the JSON options of -Doptions; prints what
 * it resolves or rejects. Services the app starts are run while it waits. Named so that the
 * test run leaves it out; see README.
 */
package ru.belrelio.client;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void call() throws Exception {
        MainActivity activity = AppHost.start();
        JSObject options = new JSObject(System.getProperty("options", "{}"));
        AppHost.Answer answer = AppHost.call(activity, System.getProperty("plugin", "BelreLio"),
            System.getProperty("call", "status"), options, Integer.parseInt(System.getProperty("wait", "60")));
        System.out.println(answer.rejected != null ? "rejected: " + answer.rejected
            : answer.done ? "resolved: " + answer.resolved : "no answer yet");
        // Lets the services it started run on for a while, printing the state they reach.
        AppHost.await(() -> false, Integer.parseInt(System.getProperty("linger", "0")));
        System.out.println("status: " + BelreLioService.getRuntimeStatus().toJson());
    }
}
