/*
 * With no fields, Gson parses any JSON into an empty instance.
 */
package com.adsdk.core;

import java.io.Serializable;

public class RestrictConfig implements Serializable {
}
