package com.norratro.sns;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * ゲームメニューのスライドメニュー。<br>
 * ハンドルとコンテンツはレイアウトの handle / content 属性で指定する。
 */
public class ExtSlidingDrawer extends SlidingDrawer {

	public ExtSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
