package com.cyreno.common;

public interface MediationSettings {
    /*
     * Marker interface
     */
}
