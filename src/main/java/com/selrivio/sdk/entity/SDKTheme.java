/*
 * Bundles the visual settings for the SDK's screens: int values for backgrounds, foregrounds,
 * buttons, tabs, borders and text, plus one Android Typeface. The only constructor takes a
 * Builder, so a theme is assembled by chaining Builder setters and calling build(), which copies
 * all eighteen values into the new object. After that the theme is read-only, with getters alone,
 * so changing a value means building a new theme.
 */
package com.selrivio.sdk.entity;

import android.graphics.Typeface;

public class SDKTheme {
    /**
     * Each of these ints is stored and returned unchanged; no range or format check is made on
     * them.
     */
    private int bg;
    private int popupBG;
    private int popupFG;
    private int cardPopupBG;
    private int secondaryCardPopupBG;
    private int cardPopupFG;
    private int secondaryPopupBG;
    private int btnBG;
    private int btnGreyBG;
    private int closeBG;
    /**
     * The only non-int field; it stays null unless typeface() is called on the Builder, so code
     * reading getTypeface has to handle null.
     */
    private Typeface typeface;
    private int primaryColor;
    private int cardBorderColor;
    private int primaryTextColor;
    private int secondaryTextColor;
    private int btnTextColor;
    private int tabColor;
    private int tabTextColor;

    /**
     * Copies values rather than keeping the Builder, so changing the Builder afterwards does not
     * alter this theme; only the Typeface reference is shared.
     */
    public SDKTheme(Builder builder) {
        this.bg = builder.bg;
        this.popupBG = builder.popupBG;
        this.popupFG = builder.popupFG;
        this.cardPopupBG = builder.cardPopupBG;
        this.secondaryCardPopupBG = builder.secondaryCardPopupBG;
        this.cardPopupFG = builder.cardPopupFG;
        this.secondaryPopupBG = builder.secondaryPopupBG;
        this.btnBG = builder.btnBG;
        this.btnGreyBG = builder.btnGreyBG;
        this.closeBG = builder.closeBG;
        this.typeface = builder.typeface;
        this.primaryColor = builder.primaryColor;
        this.cardBorderColor = builder.cardBorderColor;
        this.primaryTextColor = builder.primaryTextColor;
        this.secondaryTextColor = builder.secondaryTextColor;
        this.btnTextColor = builder.btnTextColor;
        this.tabColor = builder.tabColor;
        this.tabTextColor = builder.tabTextColor;
    }

    public int getBg() {
        return bg;
    }

    public int getBtnBG() {
        return btnBG;
    }

    public int getBtnGreyBG() {
        return btnGreyBG;
    }

    public int getBtnTextColor() {
        return btnTextColor;
    }

    public int getCardBorderColor() {
        return cardBorderColor;
    }

    public int getCardPopupBG() {
        return cardPopupBG;
    }

    public int getCardPopupFG() {
        return cardPopupFG;
    }

    public int getCloseBG() {
        return closeBG;
    }

    public int getPopupBG() {
        return popupBG;
    }

    public int getPopupFG() {
        return popupFG;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getPrimaryTextColor() {
        return primaryTextColor;
    }

    public int getSecondaryCardPopupBG() {
        return secondaryCardPopupBG;
    }

    public int getSecondaryPopupBG() {
        return secondaryPopupBG;
    }

    public int getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public int getTabColor() {
        return tabColor;
    }

    public int getTabTextColor() {
        return tabTextColor;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * Every int starts at 0 and typeface at null; build() checks nothing, so a setter left
     * uncalled yields 0 or null in the theme rather than an error. The setters are independent of
     * one another and may be called in any order, with the last call for a field winning.
     */
    public static class Builder {
        private int bg;
        private int popupBG;
        private int popupFG;
        private int cardPopupBG;
        private int secondaryCardPopupBG;
        private int cardPopupFG;
        private int secondaryPopupBG;
        private int btnBG;
        private int btnGreyBG;
        private int closeBG;
        private Typeface typeface;
        private int primaryColor;
        private int cardBorderColor;
        private int primaryTextColor;
        private int secondaryTextColor;
        private int btnTextColor;
        private int tabColor;
        private int tabTextColor;

        public Builder bg(int val) {
            bg = val;
            return this;
        }

        public Builder btnBG(int val) {
            btnBG = val;
            return this;
        }

        public Builder btnGreyBG(int val) {
            btnGreyBG = val;
            return this;
        }

        public Builder btnTextColor(int val) {
            btnTextColor = val;
            return this;
        }

        /**
         * Can be called repeatedly; each call returns a new SDKTheme with the Builder's values at
         * that moment, so building, then calling bg again and building a second time gives two
         * themes that differ only in bg.
         */
        public SDKTheme build() {
            return new SDKTheme(this);
        }

        public Builder cardBorderColor(int val) {
            cardBorderColor = val;
            return this;
        }

        public Builder cardPopupBG(int val) {
            cardPopupBG = val;
            return this;
        }

        public Builder cardPopupFG(int val) {
            cardPopupFG = val;
            return this;
        }

        public Builder closeBG(int val) {
            closeBG = val;
            return this;
        }

        public Builder popupBG(int val) {
            popupBG = val;
            return this;
        }

        public Builder popupFG(int val) {
            popupFG = val;
            return this;
        }

        public Builder primaryColor(int val) {
            primaryColor = val;
            return this;
        }

        public Builder primaryTextColor(int val) {
            primaryTextColor = val;
            return this;
        }

        public Builder secondaryCardPopupBG(int val) {
            secondaryCardPopupBG = val;
            return this;
        }

        public Builder secondaryPopupBG(int val) {
            secondaryPopupBG = val;
            return this;
        }

        public Builder secondaryTextColor(int val) {
            secondaryTextColor = val;
            return this;
        }

        public Builder tabColor(int val) {
            tabColor = val;
            return this;
        }

        public Builder tabTextColor(int val) {
            tabTextColor = val;
            return this;
        }

        /**
         * Stores the reference as given, null included.
         */
        public Builder typeface(Typeface val) {
            typeface = val;
            return this;
        }
    }
}
