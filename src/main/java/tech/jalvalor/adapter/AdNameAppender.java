/*
 * Appends info's name, then the suffix, to the given builder and returns that builder for
 * chaining.
 */
package tech.jalvalor.adapter;

public final class AdNameAppender {
    public static StringBuilder appendName(final ZZS3 info, final StringBuilder stringBuilder, final String suffix) {
        return stringBuilder.append(info.getName()).append(suffix);
    }
}
