// Stand-in for the Smaato SDK, not the SDK: it cannot be had here as a usable jar.
package com.smaato.sdk.nativead;

public final class NativeAdRequest {
    final String adSpaceId;

    private NativeAdRequest(String adSpaceId) {
        this.adSpaceId = adSpaceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String adSpaceId;

        public Builder adSpaceId(String adSpaceId) {
            this.adSpaceId = adSpaceId;
            return this;
        }

        public Builder mediationAdapterVersion(String version) {
            return this;
        }

        public Builder mediationNetworkSdkVersion(String version) {
            return this;
        }

        public Builder mediationNetworkName(String name) {
            return this;
        }

        /**
         * Ignored: images always come as a drawable with null uri; the SDK gives URLs when true.
         */
        public Builder shouldReturnUrlsForImageAssets(boolean returnUrls) {
            return this;
        }

        public NativeAdRequest build() {
            return new NativeAdRequest(adSpaceId);
        }
    }
}
