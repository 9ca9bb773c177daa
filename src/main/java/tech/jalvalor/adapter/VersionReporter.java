/*
 * Appends the Google Mobile Ads SDK version and the suffix to the builder, then reports the
 * resulting text to the controller under the given key.
 */
package tech.jalvalor.adapter;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VersionInfo;

import tech.jalvalor.core_sdk.core.AdController;

public final class VersionReporter {
    public static void reportAdsVersion(final StringBuilder stringBuilder, final String suffix, final AdController controller, final String key) {
        final VersionInfo version = MobileAds.getVersion();

        // Any text already in the builder is included in the reported value, and the builder keeps
        // the appended text afterwards.
        controller.report(key, stringBuilder.append(version).append(suffix).toString());
    }
}
