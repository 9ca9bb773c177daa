// Stand-in for the Smaato SDK, not the SDK: it cannot be had here as a usable jar.
package com.smaato.sdk.core.log;

public enum LogLevel {
    DEBUG,
    ERROR
}
