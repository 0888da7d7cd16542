/*
 * Receives notice from SFLAdParamsLite, on the UI thread, that parameters can be read.
 */
package com.cyreno.sflnativeandroidutils;

public interface SFLAdParamsLiteCallback
{
    void OnAdParamsReady();
}
