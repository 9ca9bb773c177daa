// Stand-in for the AppLovin SDK (MAX), not the SDK: the real one cannot be had here as a usable jar.
// It mirrors only the vendor-internal core object that the project reaches by reflection.
package com.applovin.impl.sdk;

public class j {
    private final Flag flag = new Flag();

    public Flag D() {
        return flag;
    }

    public static class Flag {
        private boolean on = true;

        public void a(boolean on) {
            this.on = on;
        }

        /** Stand-in reader: false after a(false). */
        public boolean isOn() {
            return on;
        }
    }
}
