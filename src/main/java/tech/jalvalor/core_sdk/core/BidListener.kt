package tech.jalvalor.core_sdk.core

/**
 * Receives an adapter's bid. The adapters in this tree do not bid (isBidSupported is false), so
 * none of them calls it.
 */
interface BidListener
