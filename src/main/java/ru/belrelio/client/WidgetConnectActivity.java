/*
 * Trampoline for the widget's connect tap: it records when the tap happened, brings MainActivity
 * forward, and finishes at once; other code polls hasRequest and claims the request once through
 * consume.
 */
package ru.belrelio.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

public final class WidgetConnectActivity extends Activity {
    private static final AtomicLong requested = new AtomicLong();
    static final AtomicLong session = new AtomicLong();

    static boolean hasRequest() { return requested.get() != 0; }

    static boolean consume() {
        long value = requested.getAndSet(0);
        // Zero means no request; a request older than 60 seconds is dropped, and getAndSet ensures
        // it can be claimed only once.
        if (value <= 0 || SystemClock.elapsedRealtime() - value >= 60_000) return false;
        session.set(value);
        return true;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Only a fresh launch records a request, not a recreation with saved state.
        if (saved == null) {
            requested.set(SystemClock.elapsedRealtime());
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
    }
}
