// Stand-in for Play services' Task: a result that arrives later. It stays pending until its source
// completes it with a result, as cancelled or as failed; a listener added after completion still runs.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean complete, canceled;
    private T result;
    private Exception error;

    public final boolean isComplete() { return complete; }

    public final Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return listen(() -> { if (!canceled && error == null) listener.onSuccess(result); });
    }

    public final Task<T> addOnCanceledListener(OnCanceledListener listener) {
        return listen(() -> { if (canceled) listener.onCanceled(); });
    }

    public final Task<T> addOnFailureListener(OnFailureListener listener) {
        return listen(() -> { if (error != null) listener.onFailure(error); });
    }

    private Task<T> listen(Runnable listener) {
        if (complete) listener.run(); else listeners.add(listener);
        return this;
    }

    public final void setResult(T value) { finish(value, false, null); }

    public final void cancel() { finish(null, true, null); }

    public final void setException(Exception value) { finish(null, false, value); }

    private void finish(T value, boolean cancel, Exception failure) {
        if (complete) throw new IllegalStateException("Task is already complete");
        complete = true; result = value; canceled = cancel; error = failure;
        for (Runnable listener : listeners) listener.run();
        listeners.clear();
    }
}
