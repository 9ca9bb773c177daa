// Stand-in for the Adjust SDK's AdjustEvent, not the SDK: the SDK can't be had here as a usable jar.
package com.adjust.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    private final String token;
    private final Map<String, String> callbackParameters = new LinkedHashMap<>();

    public AdjustEvent(String token) {
        this.token = token;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    public String getToken() {
        return token;
    }

    public Map<String, String> getCallbackParameters() {
        return Collections.unmodifiableMap(callbackParameters);
    }

    @Override
    public String toString() {
        return "AdjustEvent{token=" + token + ", callbackParameters=" + callbackParameters + "}";
    }
}
