/*
 * Appends info's name, then the suffix, to the given builder and returns that builder for
 * chaining.
 */
package tech.jalvalor.sdkinfo;

public final class SdkNameAppender {
    public static StringBuilder appendName(final ZZS12 info, final StringBuilder stringBuilder, final String suffix) {
        return stringBuilder.append(info.getName()).append(suffix);
    }
}
