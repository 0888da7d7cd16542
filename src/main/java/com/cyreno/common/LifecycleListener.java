/*
 * Declares one callback for each Android Activity lifecycle stage plus back presses, each taking
 * the non-null Activity concerned; implementers must provide all eight methods.
 */
package com.cyreno.common;

import android.app.Activity;

import androidx.annotation.NonNull;

public interface LifecycleListener {
    public void onCreate(@NonNull Activity activity);

    public void onRestart(@NonNull Activity activity);

    public void onStart(@NonNull Activity activity);

    public void onResume(@NonNull Activity activity);

    public void onPause(@NonNull Activity activity);

    public void onStop(@NonNull Activity activity);

    public void onDestroy(@NonNull Activity activity);

    /**
     * Back presses are not a lifecycle stage but arrive through this same interface.
     */
    public void onBackPressed(@NonNull Activity activity);
}
