/*
 * Immutable set of layout and view resource ids, made only through Builder: each setter stores one
 * id and returns the builder for chaining, and build copies every field into a new ViewBinder.
 * Because the values are ints copied at construction, changing the builder afterwards does not
 * alter binders already built. No id is checked, so the getter of a view never set reads 0.
 */
package com.adsdk.android.ads.nativead;

/**
 * The app's layout for a native ad and the ids of its views; an id that was not set is 0.
 */
public class ViewBinder {
    private final int layoutId;
    private final int mediaId;
    private final int iconId;
    private final int titleId;
    private final int bodyId;
    private final int actionId;
    private final int optionViewId;
    private final int advertiserId;

    /**
     * Private, so Builder.build is the only way to make one.
     */
    private ViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        mediaId = builder.mediaId;
        iconId = builder.iconId;
        titleId = builder.titleId;
        bodyId = builder.bodyId;
        actionId = builder.actionId;
        optionViewId = builder.optionViewId;
        advertiserId = builder.advertiserId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getMediaId() {
        return mediaId;
    }

    public int getIconId() {
        return iconId;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getBodyId() {
        return bodyId;
    }

    public int getActionId() {
        return actionId;
    }

    public int getOptionViewId() {
        return optionViewId;
    }

    public int getAdvertiserId() {
        return advertiserId;
    }

    public static class Builder {
        /**
         * Each field starts at Java's int default 0 until its setter runs.
         */
        private int layoutId;
        private int mediaId;
        private int iconId;
        private int titleId;
        private int bodyId;
        private int actionId;
        private int optionViewId;
        private int advertiserId;

        /**
         * Calling a setter again overwrites the earlier id; the last call wins.
         */
        public Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setMediaId(int mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setIconId(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setTitleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder setBodyId(int bodyId) {
            this.bodyId = bodyId;
            return this;
        }

        public Builder setActionId(int actionId) {
            this.actionId = actionId;
            return this;
        }

        public Builder setOptionViewId(int optionViewId) {
            this.optionViewId = optionViewId;
            return this;
        }

        public Builder setAdvertiserId(int advertiserId) {
            this.advertiserId = advertiserId;
            return this;
        }

        /**
         * Each call returns a new ViewBinder, so one builder can produce several binders, for
         * example after changing the icon id between builds.
         */
        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }
}
