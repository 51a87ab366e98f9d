package com.norratro.game.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * ゲーム画面(GLビュー)の上に重ねるレイアウト (layout/game_frame).
 */
public class GameFrameLayout extends FrameLayout {
	private View progress;

	public GameFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 子のビューを取得する.
	 */
	public void init(Activity activity) {
		progress = findViewById(getResources().getIdentifier("game_frame_progress", "id", activity.getPackageName()));
	}

	/**
	 * @return ゲームが表示と非表示を切り替えるプログレス
	 */
	public View getProgress() {
		return progress;
	}
}
