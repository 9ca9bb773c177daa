package tech.jalvalor.sdkinfo;

/**
 * Adapter "12": its name and its SDK's version for the report tag that SdkNameAppender and
 * SdkVersionReporter build. No SDK of its own ships in this tree, so the version reads 0.0.0.
 */
public final class ZZS12 {
    public String getName() {
        return "12";
    }

    public String getSdkVersion() {
        return "0.0.0";
    }
}
