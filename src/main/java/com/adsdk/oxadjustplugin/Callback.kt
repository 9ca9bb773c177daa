package com.adsdk.oxadjustplugin

/**
 * The type of OxAdjustPlugin.callback, which an app may hold there.
 */
interface Callback
