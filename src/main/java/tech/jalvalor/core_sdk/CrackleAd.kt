package tech.jalvalor.core_sdk

/**
 * What the core keeps about a loaded ad: its price (a CPM) and its size in dp (0x0 for
 * full-screen and native ads).
 */
class CrackleAd(val price: Double, var width: Int, var height: Int)
