package com.norratro.sns;

import android.graphics.drawable.Drawable;

public class FooterIcons extends FooterButtonBase {

    private Drawable normalIcon;
    private Drawable pressedIcon;
    private Drawable releasedIcon;
    private Drawable normalPressedIcon;

    public void setNormalIcon(Drawable icon) {
        this.normalIcon = icon;
    }

    public Drawable getNormalIcon() {
        return this.normalIcon;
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

    public void setNormalPressedIcon(Drawable icon) {
        this.normalPressedIcon = icon;
    }

    // メニュー表示中の画像
    public Drawable getHighlightIcon() {
        return this.normalIcon;
    }

    public Drawable getOpenedPressedIcon() {
        return this.normalPressedIcon;
    }
}
