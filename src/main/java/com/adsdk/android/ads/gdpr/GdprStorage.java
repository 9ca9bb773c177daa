/*
 * Persists the chosen GDPR tool in a private SharedPreferences file held in static state;
 * initPreferences must run with a non-null context first, or saveGdprTool does nothing.
 */
package com.adsdk.android.ads.gdpr;

import android.content.Context;
import android.content.SharedPreferences;

public final class GdprStorage {

    public static final GdprStorage instance = new GdprStorage();
    public static SharedPreferences preferences;

    public final void initPreferences(Context context) {
        // Only the first non-null context opens the file; later calls keep it.
        if (context != null && preferences == null) {
            preferences = context.getSharedPreferences("AdSdkCommon", Context.MODE_PRIVATE);
        }
    }

    public final void saveGdprTool(GDPRTool tool) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // A null tool is stored as -1.
                SharedPreferences.Editor updatedEditor = editor.putInt("gdpr_tool", tool != null ? tool.getValue() : -1);
                if (updatedEditor != null) {
                    updatedEditor.apply();
                }
            }
        }
    }
}
