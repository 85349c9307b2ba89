// Stand-in for Play services' OnSuccessListener, a listener on a Task.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
