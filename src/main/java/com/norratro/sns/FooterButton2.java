package com.norratro.sns;

import android.graphics.drawable.Drawable;

/**
 * フッタ要素のモデルクラス。<br>
 *
 */
public class FooterButton2 extends FooterButtonBase {

	/**
	 * Order and name are read through from this element on every call.
	 */
	private final FooterElement item;

	private Drawable highlightDrawable;

	/**
	 * コンストラクタ。<br>
	 * @param item フッタアイテム
	 */
	public FooterButton2(FooterElement item) {
		this.item = item;
	}

	/**
	 * ボタンの順序取得メソッド。<br>
	 * @return ボタンの順序
	 */
	public int getOrder() {
		// The element id serves as the order, and FooterManager sorts footer buttons ascending by
		// it.
		return item.getId();
	}

	/**
	 * ボタン名称取得メソッド。<br>
	 * @return ボタン名称
	 */
	public String getName() {
		return item.getName();
	}

	/**
	 * ハイライト表示時のDrawable設定メソッド。<br>
	 * @param highlightDrawable Drawable
	 */
	public void setHighlightDrawable(Drawable highlightDrawable) {
		this.highlightDrawable = highlightDrawable;
	}

	/**
	 * ハイライト表示時のDrawable取得メソッド。<br>
	 * @return Drawable
	 */
	public Drawable getHighlightDrawable() {
		return highlightDrawable;
	}
}
