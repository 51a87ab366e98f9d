package com.norratro.sns;

import android.graphics.drawable.Drawable;

public class FooterIcons extends FooterButtonBase {

    private Drawable normalIcon;
    private Drawable pressedIcon;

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
}
