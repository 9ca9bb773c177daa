// Stand-in for Play services' Task, not the library: it is served only as an AAR and can't be had here as a usable jar.
package com.google.android.gms.tasks;

import standin.StandIn;

/** An already finished, successful task; listeners are posted to the main Looper. */
public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        StandIn.post(() -> listener.onSuccess(result));
        return this;
    }
}
