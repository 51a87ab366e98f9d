/*
 * Stores the drawables a footer button shows in its pressed and released states, with and without
 * the menu open.
 */
package com.norratro.sns;

import android.graphics.drawable.Drawable;

public class FooterIcons extends FooterButtonBase {

    private Drawable openedReleasedIcon;
    private Drawable pressedIcon;
    private Drawable releasedIcon;
    private Drawable openedPressedIcon;

    public void setNormalIcon(Drawable icon) {
        this.openedReleasedIcon = icon;
    }

    /**
     * Returns the same drawable as getHighlightIcon(), the one passed to setNormalIcon().
     */
    public Drawable getNormalIcon() {
        return this.openedReleasedIcon;
    }

    public void setPressedIcon(Drawable icon) {
        this.pressedIcon = icon;
    }

    public Drawable getPressedIcon() {
        return this.pressedIcon;
    }

    public void setReleasedIcon(Drawable icon) {
        this.releasedIcon = icon;
    }

    public Drawable getReleasedIcon() {
        return this.releasedIcon;
    }

    /**
     * Stores the icon later returned by getOpenedPressedIcon().
     */
    public void setNormalPressedIcon(Drawable icon) {
        this.openedPressedIcon = icon;
    }

    // メニュー表示中の画像
    public Drawable getHighlightIcon() {
        return this.openedReleasedIcon;
    }

    public Drawable getOpenedPressedIcon() {
        return this.openedPressedIcon;
    }
}
