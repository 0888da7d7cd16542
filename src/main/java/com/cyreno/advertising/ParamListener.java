/*
 * Declares a single no-argument callback for implementers to provide.
 */
package com.cyreno.advertising;

public interface ParamListener
{
    /**
     * Carries no arguments, so implementers receive no changed values through this call.
     */
    public void paramsChanged();
    
}
