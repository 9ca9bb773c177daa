// Stand-in for the Ogury SDK, not the SDK: it cannot be had here as a usable jar.
package com.ogury.ad;

public class OguryReward {
    private final String name;
    private final String value;

    public OguryReward(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
