/*
 * Appends the SDK version from info and the suffix to the builder, then reports the resulting text
 * to the controller under the given key.
 */
package tech.jalvalor.sdkinfo;

import tech.jalvalor.core_sdk.core.AdController;

public final class SdkVersionReporter {
    public static void reportSdkVersion(final ZZS12 info, final StringBuilder stringBuilder, final String suffix, final AdController controller, final String key) {
        final String versionName = info.getSdkVersion();

        // Any earlier builder content is included in the reported value.
        controller.report(key, stringBuilder.append(versionName).append(suffix).toString());
    }
}
