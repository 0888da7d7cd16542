// Stand-in for Facebook Audience Network's AdSettings (com.facebook.ads): the data processing options (Limited Data Use).
package com.facebook.ads;

public final class AdSettings {
    private static String[] dataProcessingOptions = new String[0];
    private static int dataProcessingCountry;
    private static int dataProcessingState;

    private AdSettings() {
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    /**
     * The options are only stored here, while Audience Network applies them to its ad requests.
     */
    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options != null ? options.clone() : new String[0];
        dataProcessingCountry = country;
        dataProcessingState = state;
    }
}
