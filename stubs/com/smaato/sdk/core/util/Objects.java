// Stand-in for the Smaato SDK, not the SDK: it cannot be had here as a usable jar.
package com.smaato.sdk.core.util;

public final class Objects {
    private Objects() {
    }

    public interface Consumer<T> {
        void accept(T value);
    }

    public static <T> void onNotNull(T value, Consumer<T> action) {
        if (value != null) {
            action.accept(value);
        }
    }
}
