package com.adsdk.core;

import java.io.Serializable;

/**
 * Target type for parsed restrict JSON. It declares no fields.
 */
public abstract class RestrictConfig implements Serializable {
}
