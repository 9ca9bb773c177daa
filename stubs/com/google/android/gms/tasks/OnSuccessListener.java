// Stand-in for Play services' OnSuccessListener, not the library: it is served only as an AAR and can't be had here as a usable jar.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
