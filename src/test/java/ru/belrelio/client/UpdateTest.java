/*
 * Tests the BelreLio plugin's installUpdate and updateStatus against StubServers on ports 14443
 * (primary) and 14444 (mirror). Each server publishes an APK with a version and an optional delta
 * base. The cases are: a download cut short on the mirror and finished from the primary; the
 * request for install permission; the answer when nothing is newer; and a delta used only when the
 * installed APK is its base. Success is judged by the ACTION_VIEW intent started for the installer
 * and by comparing the shared cache file with the published APK byte for byte.
 */
package ru.belrelio.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Fills the file with random bytes seeded from the name's hash plus the size, so the same name
     * and size always give the same content.
     */
    private static File apk(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(name.hashCode() + size).nextBytes(bytes);
        File file = File.createTempFile(name, ".apk");
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void newerVersionFromTheMirrorIsResumedOnThePrimaryAndHandedToTheInstaller() throws Exception {
        StubServer primary = new StubServer(14443);
        StubServer mirror = new StubServer(14444);
        try {
            File update = apk("update", 300_000);
            primary.publish(update, "1.1.0", null, null);
            mirror.publish(update, "1.1.0", null, null);
            // The primary's manifest lists no platforms, so the newer version can only be learned
            // from the mirror.
            primary.manifest = "{\"platforms\":{}}";
            // With the mirror cut after 100_000 of the 300_000 bytes, the full file can only be
            // completed from the primary.
            mirror.cutAfter = 100_000;
            MainActivity activity = AppHost.start();
            // Granting the install permission up front lets installUpdate skip the permission
            // step, unlike the second test.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
            AppHost.Answer answer = AppHost.call(activity, "BelreLio", "installUpdate", new JSObject(), 60);
            assertEquals(null, answer.rejected);
            Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("ru.belrelio.client.fileprovider", installer.getData().getAuthority());
            // The installer's content uri ends in the file's name, which is looked up in the cache
            // dir to compare bytes.
            File shared = new File(activity.getCacheDir(), installer.getData().getLastPathSegment());
            assertArrayEquals(Files.readAllBytes(update.toPath()), Files.readAllBytes(shared.toPath()));
            assertEquals("ready", AppHost.call(activity, "BelreLio", "updateStatus", new JSObject(), 10)
                .resolved.getString("phase"));
        } finally {
            primary.stop();
            mirror.stop();
        }
    }

    @Test
    public void installAsksForThePermissionAndStopsWhenNothingIsNewer() throws Exception {
        StubServer primary = new StubServer(14443);
        try {
            primary.publish(apk("same", 1000), "1.0.0", null, null);
            MainActivity activity = AppHost.start();
            // Without the install permission, the first call rejects, asking the user to allow
            // updates from the app and press update again. It also opens the unknown-app-sources
            // settings screen, as the next assertion checks.
            assertEquals("Разрешите обновления из Мой VPN и нажмите «Обновить» ещё раз.",
                AppHost.call(activity, "BelreLio", "installUpdate", new JSObject(), 30).rejected);
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
            // Once permitted, a published 1.0.0 counts as nothing newer, and the call rejects with
            // the up-to-date message instead of downloading.
            assertEquals("Установлена актуальная версия.",
                AppHost.call(activity, "BelreLio", "installUpdate", new JSObject(), 30).rejected);
            // After finding nothing newer, the update phase reads paused rather than ready.
            assertEquals("paused", AppHost.call(activity, "BelreLio", "updateStatus", new JSObject(), 10)
                .resolved.getString("phase"));
        } finally {
            primary.stop();
        }
    }

    @Test
    public void deltaIsAppliedOnlyToTheInstalledBaseItWasMadeFrom() throws Exception {
        StubServer primary = new StubServer(14443);
        try {
            File base = apk("base", 200_000);
            File update = apk("update", 210_000);
            // WRITE without truncation overwrites only the first 200_000 bytes with the base. The
            // two files then share that prefix, and only the last 10_000 bytes differ.
            Files.write(update.toPath(), Files.readAllBytes(base.toPath()), java.nio.file.StandardOpenOption.WRITE);
            primary.publish(update, "1.1.0", base, "1.0.0");
            // With the primary cutting transfers at 0 bytes, the full APK cannot be downloaded, so
            // only the delta can lead to success.
            primary.cutAfter = 0;
            MainActivity activity = AppHost.start();
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
            // A different 200_000-byte file as sourceDir means the installed APK is not the
            // delta's base. The delta is passed over, and the cut full download rejects with the
            // interrupted-download message.
            activity.getApplicationInfo().sourceDir = apk("other", 200_000).getPath();
            assertEquals("Загрузка прервана. Нажмите «Продолжить»: скачанная часть сохранена.",
                AppHost.call(activity, "BelreLio", "installUpdate", new JSObject(), 60).rejected);
            // With sourceDir back on the real base, the delta applies and the rebuilt file must
            // equal update byte for byte.
            activity.getApplicationInfo().sourceDir = base.getPath();
            assertEquals(null, AppHost.call(activity, "BelreLio", "installUpdate", new JSObject(), 60).rejected);
            Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            File shared = new File(activity.getCacheDir(), installer.getData().getLastPathSegment());
            assertArrayEquals(Files.readAllBytes(update.toPath()), Files.readAllBytes(shared.toPath()));
        } finally {
            primary.stop();
        }
    }
}
