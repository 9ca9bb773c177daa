// Stand-in for the Pangle SDK, not the SDK: it cannot be had here as a usable jar.
package com.bytedance.sdk.openadsdk.api.init;

/**
 * Keeps the app id, debug-log flag, multi-process flag and consent value given to Builder, any
 * unset one at its Java default.
 */
public final class PAGConfig {
    final String appId;
    final boolean debugLog;
    final boolean supportMultiProcess;
    final int paConsent;

    private PAGConfig(Builder b) {
        appId = b.appId;
        debugLog = b.debugLog;
        supportMultiProcess = b.supportMultiProcess;
        paConsent = b.paConsent;
    }

    public static final class Builder {
        private String appId;
        private boolean debugLog;
        private boolean supportMultiProcess;
        private int paConsent;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder debugLog(boolean debugLog) {
            this.debugLog = debugLog;
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            this.supportMultiProcess = supportMultiProcess;
            return this;
        }

        public Builder setPAConsent(int consent) {
            this.paConsent = consent;
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(this);
        }
    }
}
