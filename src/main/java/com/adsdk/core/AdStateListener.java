/*
 * InternalAdListener extended with two callbacks, one for an ad starting and one for it ending.
 */
package com.adsdk.core;

public interface AdStateListener extends InternalAdListener {

    void onAdStart();

    void onAdEnd();
}
