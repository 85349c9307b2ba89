// Stand-in for Play services' OnCanceledListener, a listener on a Task.
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
