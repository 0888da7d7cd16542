// Stand-in for the MoPub SDK's com.mopub.nativeads.RequestParameters: keywords and wanted assets of a native request.
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {
    public enum NativeAdAsset {
        TITLE,
        TEXT,
        ICON_IMAGE,
        MAIN_IMAGE,
        CALL_TO_ACTION_TEXT
    }

    private final String keywords;
    private final EnumSet<NativeAdAsset> desiredAssets;

    private RequestParameters(Builder builder) {
        keywords = builder.keywords;
        desiredAssets = builder.desiredAssets;
    }

    public static final class Builder {
        private String keywords;
        private EnumSet<NativeAdAsset> desiredAssets;

        public Builder keywords(String keywords) {
            this.keywords = keywords;
            return this;
        }

        public Builder desiredAssets(EnumSet<NativeAdAsset> desiredAssets) {
            this.desiredAssets = desiredAssets == null ? null : EnumSet.copyOf(desiredAssets);
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
