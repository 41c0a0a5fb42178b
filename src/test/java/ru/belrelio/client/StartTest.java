/*
 * Starts MainActivity and checks that the bridge holds the BelreLio, MusicLibrary and SkinFiles
 * plugins, and that status, asked before any connect, resolves with connected false.
 */
package ru.belrelio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityComesUpWithTheThreePlugins() {
        MainActivity activity = AppHost.start();
        for (String plugin : new String[] {"BelreLio", "MusicLibrary", "SkinFiles"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        assertEquals("offline answers as not connected", false,
            AppHost.call(activity, "BelreLio", "status", new com.getcapacitor.JSObject(), 10)
                .resolved.getBool("connected"));
    }
}
