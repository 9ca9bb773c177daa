// Stand-in for a ThinkingData SDK event-type enum (its shrunk name), not the SDK: the SDK can't be had here as a usable jar.
package cn.thinkingdata.analytics.h;

public enum k {
    TRACK, USER_SET
}
