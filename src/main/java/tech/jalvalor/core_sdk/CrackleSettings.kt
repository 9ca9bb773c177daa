package tech.jalvalor.core_sdk

/**
 * Privacy settings the publisher gives the core; null means not set.
 */
object CrackleSettings {
    var isChildUser: Boolean? = null
    var gdprConsent: Boolean? = null
    var doNotTrackStatus: Boolean? = null
}
