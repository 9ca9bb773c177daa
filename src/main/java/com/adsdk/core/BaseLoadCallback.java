/*
 * Abstract base for InternalAdListener implementations, adding no members of its own.
 */
package com.adsdk.core;

public abstract class BaseLoadCallback implements InternalAdListener {

}
