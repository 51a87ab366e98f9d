/*
 * An ImageView whose picture and state follow calls from its owner. Each change method swaps in
 * the matching Drawable if one was set and updates a bit mask that the two is methods read. The
 * button also stores a URL that the owner can read back.
 */
package com.norratro.sns;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norratro.utils.noProguardInterface;

/**
 * メニューにあるフッターのイメージボタン
 */
public class FooterButton extends ImageView implements noProguardInterface {
	
	/**
	 * Flags combined in mState: 0 clears everything, while 1 and 2 are separate bits, so pressed
	 * and highlight can be on at once (mState 3).
	 */
	private final static int STATE_RELEASED  = 0;
	private final static int STATE_PRESSED   = 1;
	private final static int STATE_HIGHLIGHT = 2;
	
	// 非押下状態の画像
	private Drawable mImgReleased;
	// ポップアップ生成時の画像
	private Drawable mImgOpnedPressed;
	// 押下状態の画像
	private Drawable mImgPressed;
	// ハイライト状態の画像
	private Drawable mImgHighlight;

	// フッタボタンが保持する状態
	private int mState= STATE_RELEASED; 
	
	// 押下時のURL
	private String mUrl;

	public FooterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isStatePressed() {
		// Masks a single bit, so after changeImgHighlight then changeImgPressed, mState is 3 and
		// both this method and isStateHighlight return true.
		return (STATE_PRESSED == (mState & STATE_PRESSED));
	}
	
	public boolean isStateHighlight() {
		return (STATE_HIGHLIGHT == (mState & STATE_HIGHLIGHT));
	}
	
	public void setImgHighlight(Drawable img) {
		mImgHighlight = img;
	}
	
	public void changeImgHighlight() {
		if (null != mImgHighlight) {
			this.setImageDrawable(mImgHighlight);
		}
		// The bit is set even when no highlight image was given.
		mState |= STATE_HIGHLIGHT;
	}

	
	public void setImgPressed(Drawable img) {
		mImgPressed = img;
	}
	
	public void changeImgPressed() {
		if (null != mImgPressed) {
			this.setImageDrawable(mImgPressed);
		}
		mState |= STATE_PRESSED;
	}

	public void setImgReleased(Drawable img) {
		mImgReleased = img;
	}
	
	public void changeImgReleased() {
		if (null != mImgReleased) {
			this.setImageDrawable(mImgReleased);
		}
		// リリースは状態クリア
		mState = STATE_RELEASED;
	}
	
	public void setImgOpenedPressed(Drawable img) {
		mImgOpnedPressed = img;
	}
	
	/**
	 * Sets the same pressed bit as changeImgPressed, so isStatePressed cannot tell the two apart.
	 */
	public void changeImgOpendPressed() {
		if (null != mImgOpnedPressed) {
			this.setImageDrawable(mImgOpnedPressed);
		}
		mState |= STATE_PRESSED;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

}
