/*
 * Checks for, downloads and launches installation of a newer APK, publishing progress through
 * static fields that status reports. install is guarded by busy so only one run proceeds at a
 * time; it fetches a manifest entry through updateEntry, compares versions, reuses a verified
 * cached file, tries a delta patch and then full downloads, and finally hands the file to the
 * system installer. Three connection builders share a URL path but differ in host, trust and
 * timeouts, and each caller tries them in a fixed order, falling back on failure.
 */
package ru.belrelio.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdater {
    /**
     * Set for the whole of install and cleared in its finally block; compareAndSet makes a second
     * caller fail at once instead of waiting.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();
    /**
     * phase, received, total and speed are written together by progress and read together by
     * status, both synchronized on the class, so a reader never sees a mix of two updates. total
     * of -1 means the size is unknown.
     */
    private static String phase = "idle";
    private static long received;
    private static long total = -1;
    private static long speed;

    private static synchronized void progress(String nextPhase, long done, long size,
            long bytesPerSecond) {
        phase = nextPhase;
        received = done;
        total = size;
        speed = bytesPerSecond;
    }

    static synchronized JSObject status() {
        return new JSObject()
                .put("phase", phase)
                .put("received", received)
                .put("total", total)
                .put("speed", speed)
                .put("busy", busy.get());
    }

    /**
     * Compares dot-separated numbers left to right, treating missing current parts as zero; only
     * remote parts are walked, and all-equal parts give false. Example: remote 1.3.0 against
     * current 1.2.9 stops at the second part, 3 > 2, true; remote 1.2.0 against current 1.2
     * compares 0 with 0 last and returns false.
     */
    private static boolean newerVersion(String remote, String current) {
        String[] remoteParts = remote.split("[.]");
        String[] currentParts = current.split("[.]");
        for (int i = 0; i < remoteParts.length; i += 1) {
            int remoteValue = Integer.parseInt(remoteParts[i]);
            int currentValue = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            int compared = Integer.compare(remoteValue, currentValue);
            if (compared != 0) {
                return compared > 0;
            }
        }
        return false;
    }

    /**
     * Accepts only an https URL on the fixed primary host at port 4443 without user info, so the
     * manifest cannot point the download anywhere else.
     */
    private static HttpURLConnection downloadConnection(String address) throws IOException {
        URL url = new URL(address);
        if (!"https".equals(url.getProtocol())
                || !Servers.host(Servers.API).equals(url.getHost())
                || url.getUserInfo() != null
                || url.getPort() != Servers.port(Servers.API)) {
            throw new IOException("Invalid update URL");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are disabled in all three builders so a response cannot move the request to
        // another host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        return connection;
    }

    private static HttpURLConnection mirrorConnection(Context context, String address) throws IOException {
        URL source = new URL(address);
        // Keeps only the path of the given address and sends it to the mirror host on port 4443.
        URL url = new URL("https", Servers.host(Servers.MIRROR), Servers.port(Servers.MIRROR), source.getPath());
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // For this connection only the certificate bundled as an app asset is trusted, in place of
        // the platform trust store; a certificate problem surfaces as IOException so callers treat
        // it like any other failed source.
        try (InputStream certificate = context.getAssets().open("belrelio-update-ca.pem")) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null);
            store.setCertificateEntry(
                    "updates",
                    CertificateFactory.getInstance("X.509").generateCertificate(certificate)
            );
            TrustManagerFactory trust = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm()
            );
            trust.init(store);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            connection.setSSLSocketFactory(tls.getSocketFactory());
        } catch (GeneralSecurityException error) {
            throw new IOException(error);
        }
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(4_000);
        connection.setReadTimeout(10_000);
        return connection;
    }

    private static HttpURLConnection publicConnection(String address) throws IOException {
        URL source = new URL(address);
        // Same path on the public host with the default port and platform TLS trust.
        URL url = new URL("https", "updates.example", source.getPath());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(20_000);
        return connection;
    }

    /**
     * Tries the primary server, then the mirror, then the public host; a non-200 answer, an I/O or
     * JSON error, or an entry failing validation moves on to the next source. Returns the android
     * entry of the first manifest that passes, otherwise throws.
     */
    static JSONObject updateEntry(Context context) throws IOException {
        String manifestUrl = "https://" + Servers.API + "/downloads/latest.json";
        for (int source = 0; source < 3; source += 1) {
            HttpURLConnection connection = null;
            try {
                connection = source == 0
                        ? downloadConnection(manifestUrl)
                        : source == 1 ? mirrorConnection(context, manifestUrl) : publicConnection(manifestUrl);
                // Replaces the builders' timeouts with short ones for the small manifest request.
                connection.setConnectTimeout(4_000);
                connection.setReadTimeout(4_000);
                connection.setUseCaches(false);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    continue;
                }
                try (InputStream response = connection.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = response.read(buffer)) != -1) {
                        // Caps the body at 65,536 bytes; the check runs before each write, so a
                        // body of exactly that size is accepted.
                        if (bytes.size() + count > 65_536) {
                            throw new IOException("Oversized manifest");
                        }
                        bytes.write(buffer, 0, count);
                    }
                    JSONObject document = new JSONObject(bytes.toString("UTF-8"));
                    JSONObject entry = document.getJSONObject("platforms").getJSONObject("android");
                    String remoteVersion = entry.getString("version");
                    String packagePath = "/downloads/BelreLio-Android-" + remoteVersion + ".apk";
                    String url = entry.getString("url");
                    // The public manifest may name its own host; that exact URL is rewritten to
                    // the primary one, because validation below accepts only the primary URL and
                    // the download builders later rederive the mirror and public URLs from its
                    // path.
                    if (source == 2 && url.equals("https://updates.example" + packagePath)) {
                        entry.put("url", "https://" + Servers.API + packagePath);
                    }
                    // Version must be three dot-separated groups of one to four digits, sha256
                    // must be 64 hex characters in either case, and url must equal the primary
                    // package URL for that version.
                    if (!remoteVersion.matches("[0-9]{1,4}([.][0-9]{1,4}){2}")
                            || !entry.getString("sha256").matches("(?i)[a-f0-9]{64}")
                            || !entry.getString("url").equals("https://" + Servers.API + packagePath)) {
                        continue;
                    }
                    return entry;
                }
            } catch (IOException | JSONException ignored) {
                // Fall through to the next source.
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        throw new IOException("Основной сервер обновлений и зеркало недоступны.");
    }

    /**
     * Runs on the caller's thread and blocks through downloads and retry sleeps. Any failure sets
     * the paused phase with the file length so far and rethrows, and busy is cleared on every
     * exit.
     */
    static void install(Context context) throws Exception {
        if (!busy.compareAndSet(false, true)) {
            throw new Exception("Обновление уже загружается.");
        }
        File apk = null;
        progress("checking", 0, -1, 0);
        try {
            // From Android 8 the app needs the per-app permission to install packages; without it
            // the settings screen is opened and the run ends so the user can retry after granting
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !context.getPackageManager().canRequestPackageInstalls()) {
                Intent settings = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName())
                );
                context.startActivity(settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                throw new Exception("Разрешите обновления из Мой VPN и нажмите «Обновить» ещё раз.");
            }
            JSONObject entry = updateEntry(context);
            String currentVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // Stops when the remote version is not newer than the installed one.
            if (!newerVersion(entry.getString("version"), currentVersion)) {
                throw new IOException("Установлена актуальная версия.");
            }
            String expectedSha = entry.getString("sha256");
            String packageUrl = entry.getString("url");
            // Naming the file after the lowercase digest lets a complete download from an earlier
            // run be reused without another transfer.
            apk = new File(context.getCacheDir(),
                    "belrelio-update-" + expectedSha.toLowerCase(Locale.ROOT) + ".apk");
            progress("verifying", apk.length(), -1, 0);
            boolean verified = ResumableDownload.verified(apk, expectedSha);
            JSONObject delta = entry.optJSONObject("delta");
            // A delta is tried only when no verified file exists, the installed version is plain
            // x.y.z and it equals the delta's base version. Example: installed 1.2.3 with delta
            // version 1.2.3 gives a patch URL ending in .apk.from-1.2.3.delta.
            if (!verified && delta != null && currentVersion.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                    && currentVersion.equals(delta.optString("version"))) {
                String deltaPath = packageUrl + ".from-" + currentVersion + ".delta";
                progress("downloading", 0, delta.optLong("size"), 0);
                File installed = new File(context.getApplicationInfo().sourceDir);
                // Patches the installed APK into apk, trying mirror, primary and public in that
                // order; the || chain stops at the first call that returns true.
                verified = UpdateDelta.apply(installed, apk, delta, () -> mirrorConnection(context, deltaPath), expectedSha)
                        || UpdateDelta.apply(installed, apk, delta, () -> downloadConnection(deltaPath), expectedSha)
                        || UpdateDelta.apply(installed, apk, delta, () -> publicConnection(deltaPath), expectedSha);
            }
            if (!verified) {
                // Full downloads try the mirror, then the primary server, then the public host,
                // one source per attempt.
                for (int attempt = 0; attempt < 3; attempt += 1) {
                    int source = attempt;
                    try {
                        ResumableDownload.transfer(
                                apk,
                                () -> source == 0
                                        ? mirrorConnection(context, packageUrl)
                                        : source == 1 ? downloadConnection(packageUrl) : publicConnection(packageUrl),
                                (done, size, bytesPerSecond) -> progress(
                                        "downloading",
                                        done,
                                        size,
                                        bytesPerSecond
                                )
                        );
                        if (ResumableDownload.verified(apk, expectedSha)) {
                            progress("verifying", apk.length(), apk.length(), 0);
                            break;
                        }
                        // A finished file with the wrong digest is deleted so the next attempt
                        // starts from scratch instead of building on bad data.
                        if (!apk.delete()) {
                            throw new IOException("Cannot reset damaged update");
                        }
                        throw new IOException("Update digest mismatch");
                    } catch (IOException error) {
                        // After the third failure the error is rethrown; the downloaded file is
                        // not deleted on this path.
                        if (attempt >= 2) {
                            throw new IOException("Загрузка прервана. Нажмите «Продолжить»: скачанная часть сохранена.", error);
                        }
                        progress("retrying", apk.length(), total, 0);
                        // Waits 2 s after the first failure and 4 s after the second.
                        Thread.sleep(2_000L * (attempt + 1));
                    }
                }
            }
            // Shares the file through a FileProvider content URI with read permission granted, so
            // the system installer can open a file in the app's cache directory.
            Uri apkUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    apk
            );
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apkUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(install);
            // ready is set once the installer has been launched; whether installation then
            // completes is not tracked here.
            progress("ready", apk.length(), apk.length(), 0);
        } catch (Exception error) {
            progress("paused", apk == null ? 0 : apk.length(), total, 0);
            throw error;
        } finally {
            busy.set(false);
        }
    }
}
