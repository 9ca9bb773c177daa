/*
 * Abstract base implementing InternalAdListener that adds no members of its own.
 */
package com.adsdk.core;

public abstract class AbstractAdListener implements InternalAdListener {
}
