// Stand-in for Play services' OnFailureListener, a listener on a Task.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception error);
}
