/*
 * Defines one non-null string constant whose value is "vast".
 */
package com.cyreno.common;

import androidx.annotation.NonNull;

public class FullAdType {

    @NonNull
    public static final String VAST = "vast";

}
