/*
 * Holds the two images of a footer element, one for the released state and one for the pressed
 * state, each set and read through plain accessors; FooterButton2 builds on it and adds a
 * highlight image.
 */
package com.norratro.sns;

import android.graphics.drawable.Drawable;

/**
 * フッタ要素抽象クラス。<br>
 *
 */
public abstract class FooterButtonBase {
	/**
	 * Stays null until set; for footer buttons, FooterManager fills it from an image in the zip
	 * before adding the button to its list.
	 */
	private Drawable releasedDrawable;

	private Drawable pressedDrawable;

	/**
	 * 未選択状態のDrawable設定メソッド。<br>
	 * @param releasedDrawable Drawable
	 */
	public void setReleasedDrawable(Drawable releasedDrawable) {
		this.releasedDrawable = releasedDrawable;
	}

	/**
	 * 未選択状態のDrawable取得メソッド。<br>
	 * @return Drawable
	 */
	public Drawable getReleasedDrawable() {
		return releasedDrawable;
	}

	/**
	 * 選択状態のDrawable設定メソッド。<br>
	 * @param pressedDrawable Drawable
	 */
	public void setPressedDrawable(Drawable pressedDrawable) {
		this.pressedDrawable = pressedDrawable;
	}

	/**
	 * 選択状態のDrawable取得メソッド。<br>
	 * @return Drawable
	 */
	public Drawable getPressedDrawable() {
		return pressedDrawable;
	}
}
