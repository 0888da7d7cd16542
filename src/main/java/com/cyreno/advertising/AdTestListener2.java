/*
 * Callback interface that reports whether an ad request from a named source succeeded or failed.
 */
package com.cyreno.advertising;

public interface AdTestListener2 {

    public void requestFailed( String sourceName, String failResponse);
    public void requestSuccessfull( String sourceName);

}
