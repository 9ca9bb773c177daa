// Stand-in for the Google Mobile Ads SDK, not the SDK: the SDK cannot be had here as a usable jar.
package com.google.android.gms.ads;

public final class AdValue {
    private final int precisionType;
    private final long valueMicros;

    /** precisionType: 0 unknown, 1 estimated, 2 publisher provided, 3 precise. */
    public AdValue(int precisionType, long valueMicros) {
        this.precisionType = precisionType;
        this.valueMicros = valueMicros;
    }

    public int getPrecisionType() {
        return precisionType;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    @Override
    public String toString() {
        return "AdValue{valueMicros=" + valueMicros + ", precisionType=" + precisionType + "}";
    }
}
