/*
 * The private constructor copies each id from a Builder, so a finished binder does not change even
 * if its builder is changed afterwards. The layout id is the builder's only required argument.
 * Each setter returns the builder for chaining, and any id left unset stays -1.
 */
package tech.jalvalor.core_sdk.ads.nativeads

/**
 * Which layout to inflate for a native ad and the ids of the views in it that take each asset;
 * -1 where the layout has no view for that asset.
 */
class CrackleNativeAdViewBinder private constructor(builder: Builder) {

    val layoutResourceId: Int = builder.layoutResourceId
    val headlineTextViewId: Int = builder.headlineTextViewId
    val bodyTextViewId: Int = builder.bodyTextViewId
    val advertiserTextViewId: Int = builder.advertiserTextViewId
    val iconImageViewId: Int = builder.iconImageViewId
    val mediaContentViewGroupId: Int = builder.mediaContentViewGroupId
    val starRatingContentViewGroupId: Int = builder.starRatingContentViewGroupId
    val optionsContentViewGroupId: Int = builder.optionsContentViewGroupId
    val callToActionButtonId: Int = builder.callToActionButtonId

    /**
     * The builder fields are internal, so callers outside the module can set them only through the
     * setters.
     */
    class Builder(internal val layoutResourceId: Int) {
        internal var headlineTextViewId = -1
        internal var bodyTextViewId = -1
        internal var advertiserTextViewId = -1
        internal var iconImageViewId = -1
        internal var mediaContentViewGroupId = -1
        internal var starRatingContentViewGroupId = -1
        internal var optionsContentViewGroupId = -1
        internal var callToActionButtonId = -1

        /**
         * Setters do no checking: a later call for the same asset replaces the earlier id, and
         * passing -1 marks the asset as absent again.
         */
        fun setHeadlineTextViewId(id: Int) = apply { headlineTextViewId = id }

        fun setBodyTextViewId(id: Int) = apply { bodyTextViewId = id }

        fun setAdvertiserTextViewId(id: Int) = apply { advertiserTextViewId = id }

        fun setIconImageViewId(id: Int) = apply { iconImageViewId = id }

        fun setMediaContentViewGroupId(id: Int) = apply { mediaContentViewGroupId = id }

        fun setStarRatingContentViewGroupId(id: Int) = apply { starRatingContentViewGroupId = id }

        fun setOptionsContentViewGroupId(id: Int) = apply { optionsContentViewGroupId = id }

        fun setCallToActionButtonId(id: Int) = apply { callToActionButtonId = id }

        /**
         * Each call makes a new binder from the builder's current values. For example, build, then
         * setHeadlineTextViewId(7), then build again gives two binders with headline ids -1 and 7.
         */
        fun build() = CrackleNativeAdViewBinder(this)
    }
}
