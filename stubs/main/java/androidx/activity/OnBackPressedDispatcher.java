// Stand-in for androidx.activity's OnBackPressedDispatcher: a back press runs the newest enabled callback,
// else the activity's default back, which finishes it.
package androidx.activity;

import android.app.Activity;

import java.util.ArrayDeque;
import java.util.Deque;

public final class OnBackPressedDispatcher {
    private final Deque<OnBackPressedCallback> callbacks = new ArrayDeque<>();
    private final Runnable fallback;

    OnBackPressedDispatcher(Runnable fallback) { this.fallback = fallback; }

    public void addCallback(Activity owner, OnBackPressedCallback callback) { callbacks.push(callback); }

    public void onBackPressed() {
        for (OnBackPressedCallback callback : callbacks) {
            if (callback.isEnabled()) { callback.handleOnBackPressed(); return; }
        }
        fallback.run();
    }
}
