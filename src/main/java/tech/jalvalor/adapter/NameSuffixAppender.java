/*
 * Appends the controller's name, then the suffix, to the given builder and returns that builder
 * for chaining.
 */
package tech.jalvalor.adapter;

import tech.jalvalor.s3.ZZS17;

public final class NameSuffixAppender {
    public static StringBuilder appendName(final ZZS17 controller, final StringBuilder stringBuilder, final String suffix) {
        return stringBuilder.append(controller.getName()).append(suffix);
    }
}
