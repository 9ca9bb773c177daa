// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), not the SDK: it can't be had here as a usable jar.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public int getSource() {
        return source;
    }

    public String asString() {
        return value;
    }

    /**
     * asLong, asDouble and asBoolean ignore source; the SDK returns 0, 0.0 or false for a
     * static-source value without parsing.
     */
    public long asLong() {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a long: " + value, e);
        }
    }

    public double asDouble() {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a double: " + value, e);
        }
    }

    public boolean asBoolean() {
        String v = value.trim().toLowerCase();
        if (v.equals("true") || v.equals("1")) return true;
        if (v.equals("false") || v.equals("0")) return false;
        throw new IllegalArgumentException("not a boolean: " + value);
    }
}
