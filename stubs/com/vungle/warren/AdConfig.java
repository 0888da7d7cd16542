// Stand-in for the Vungle SDK's AdConfig (com.vungle.warren): playback options (back button, mute).
package com.vungle.warren;

public class AdConfig {
    private boolean backButtonImmediatelyEnabled;
    private boolean muted;

    public void setBackButtonImmediatelyEnabled(boolean enabled) {
        backButtonImmediatelyEnabled = enabled;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
