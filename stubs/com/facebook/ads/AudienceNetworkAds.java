// Stand-in for Facebook Audience Network's AudienceNetworkAds (com.facebook.ads): SDK initialization; initialize() reports onInitialized on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AudienceNetworkAds {
    private static boolean initialized;

    private AudienceNetworkAds() {
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public static final class InitSettingsBuilder {
        private InitListener initListener;

        private InitSettingsBuilder() {
        }

        public InitSettingsBuilder withInitListener(InitListener initListener) {
            this.initListener = initListener;
            return this;
        }

        public void initialize() {
            final InitListener listener = initListener;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    initialized = true;
                    if (listener != null) {
                        // Always reports initialized; the SDK's InitResult can also report failure
                        // through isSuccess().
                        listener.onInitialized(new InitResult() {
                        });
                    }
                }
            });
        }
    }
}
