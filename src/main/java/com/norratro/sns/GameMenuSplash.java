package com.norratro.sns;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.DeviceInfoUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

import java.util.Locale;

/**
 * メニューにあるスプラッシュ
 */
public class GameMenuSplash extends RelativeLayout 
							implements View.OnTouchListener, 
										AnimationListener,
										noProguardInterface  {
	
	/**
	 * Wait in ms before the fade-out when the finish comes from the timer, or always when
	 * setDirectGame was called.
	 */
	private static final int DEFAULT_FINISH_ANIMATION_WAIT_TIME = 1500;
	
	private static final int FINISH_SPLASH = 100;
	
	private static final int VISIBLE_VIEW_LOGO1 = 0;		
	private static final int VISIBLE_VIEW_LOGO2 = 1;		
	private static final int VISIBLE_VIEW_LOGO3 = 2;		
	
	Animation mAnimationVisible;
	Animation mAnimationVibisleEndListener;
	Animation mAnimationLayoutGone;
	private View mTitle;
	
	private Reloadable mGameMenuSplashFinishListener = null;
	
	/**
	 * Latch that makes finishSplashAnimation act only once, whether the timer or a touch arrives
	 * first.
	 */
	private boolean mStartFinishAnimation = false;
	private boolean mConsent;
	private boolean mDirectGame = false;
	
	private final static int GONE_LAYOUT = 102;		
	private final static int GONE_LAYOUT_STOP = 103;		
	
	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * creates this view, and every delayed step runs on that thread.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case VISIBLE_VIEW_LOGO1 :
				visibleAnimation1();
				break;
			case VISIBLE_VIEW_LOGO2 :
				visibleAnimation2();
				break;
			case VISIBLE_VIEW_LOGO3 :
				visibleAnimation3();
				break;
			case FINISH_SPLASH:
				finishSplashAnimation(DEFAULT_FINISH_ANIMATION_WAIT_TIME);
				break;
			case GONE_LAYOUT:
				goneLayout();
				break;
			case GONE_LAYOUT_STOP:
				goneLayoutPostProcess();
				break;
			}
		}
	};
	
	public GameMenuSplash(Context context) {
		super(context);
		RuntimeLog.d("TicketGameMenuSplash init 1");
	}
	public GameMenuSplash(Context context, AttributeSet attrs) {
		super(context, attrs);
		RuntimeLog.d("TicketGameMenuSplash init 2");
	}
	public GameMenuSplash(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		RuntimeLog.d("TicketGameMenuSplash init 3");
	}

	// 表示制御を行うタイトルのビューを設定する
	public void set(View title) {
		mTitle = title;
	}
	
	public void setFinishListener(Reloadable l) {
		mGameMenuSplashFinishListener = l;
	}
	
	public void setDirectGame() {
		RuntimeLog.d("setDirectGame");
		mDirectGame = true;
	}
	
	// コンセント表示の要否を判定する
	private boolean isConsent() {
		// Only the listed service ids can show the consent text; any other id returns false
		// without reading the locale.
		if (ServiceManager.getInstance().getServiceId() != 1 && 
				ServiceManager.getInstance().getServiceId() != 6 && 
				ServiceManager.getInstance().getServiceId() != 11 && 
				ServiceManager.getInstance().getServiceId() != 12 && 
				ServiceManager.getInstance().getServiceId() != 16 && 
				ServiceManager.getInstance().getServiceId() != 18
				) {
			return false;
		}
		try {
			// Takes the first two characters of the locale string, for example ja from ja_JP. A
			// locale string shorter than two characters throws, and the catch turns that into
			// false.
			String locale = getContext().getResources().getConfiguration().locale.toString().substring(0,2);
			if (Locale.JAPANESE.getLanguage().equals(locale)) {
				String pkgName = getContext().getPackageName();
				ApplicationInfo app = getContext().getPackageManager().getApplicationInfo(pkgName,
		                PackageManager.GET_META_DATA);
				// Consent is shown only when the app has no content_type meta-data or when it is
				// empty; any non-empty value hides it.
				if(app.metaData == null || app.metaData.getString("content_type") == null || app.metaData.getString("content_type").length() == 0) {
					return true;
				}
			}
		} catch(Exception e) {
			RuntimeLog.e("isConsent error", e);
		} 		
		return false;
	}
	
	// タッチしたらスプラッシュを終了
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the press starts the finish, with a 1 ms wait. A touch that arrives after the timer
		// has fired changes nothing because of the latch.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			finishSplashAnimation(1);
		}
		// Returning false lets the event reach onTouchEvent, which consumes it, so nothing under
		// the splash receives the touch.
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	private void makeAnimation() {
		mAnimationVisible = AnimationUtils.loadAnimation(this.getContext(), PackageResource.getInstance().getIdentifier("anim", "ggee_splash"));
		// A second instance of the same animation, so the listener set in visibleAnimation2 fires
		// only for the second logo and not for the first.
		mAnimationVibisleEndListener = AnimationUtils.loadAnimation(this.getContext(), PackageResource.getInstance().getIdentifier("anim", "ggee_splash"));
		mAnimationLayoutGone = AnimationUtils.loadAnimation(this.getContext(), PackageResource.getInstance().getIdentifier("anim", "ggee_endsplash"));
	}
	
	public void start() {
		mConsent = isConsent();
		makeAnimation();
		
		visibleAnimation1();
		visibleAnimation2();
		if (mConsent) {
			// The text appears 1400 ms after start, independent of when the logo animations end.
			mHandler.sendEmptyMessageDelayed(VISIBLE_VIEW_LOGO3, 1400);
		}
		
		try {
			// JB 以上のみ実行
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				String gl_renderer = DeviceInfoUtil.get(getContext(), "gl_renderer");
				// A 1x1 GameGLSurfaceView is added only when DeviceInfoUtil returns an empty
				// gl_renderer. Any exception here is logged and the splash carries on.
				if (gl_renderer.length() == 0) {
					addView(new GameGLSurfaceView(this.getContext()), new LayoutParams(1, 1) );
				} 
			}
		} catch(Exception e) {
			RuntimeLog.e("Device info error", e);
		}
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}

	// アニメーション終了時に一定時間指定してスプラッシュを終了する
	@Override
	public void onAnimationEnd(Animation animation) {
		RuntimeLog.d("onAnimationEnd");
		
		// The posted FINISH_SPLASH uses the 1500 ms default wait, so the splash still stays after
		// the logos finish.
		if (!mConsent) {
			// リスナーを登録していないので即時実行
			mHandler.sendEmptyMessage(FINISH_SPLASH);
			return;
		}

		requestFocus();
		setOnTouchListener(this);
		// With consent, the splash stays 1600 ms after the logo animation, then
		// finishSplashAnimation waits a further 1500 ms, unless a touch ends it first with a 1 ms
		// wait.
		long waitTime = 1600;
		RuntimeLog.d("waitTime:" + waitTime);
		mHandler.sendEmptyMessageDelayed(FINISH_SPLASH, waitTime);
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	// スプラッシュ終了アニメーション開始
	private void finishSplashAnimation(int time) {
		RuntimeLog.d("finishSplashAnimation time:" + time);
		
		if (mStartFinishAnimation) {
			// 既にアニメーション済み
			RuntimeLog.d("finishSplashAnimation end");
			return;
		}
		
		mStartFinishAnimation = true;
		requestFocus();
		
		if (mGameMenuSplashFinishListener != null) {
			// The listener is called as soon as the finish starts, before the fade-out is posted,
			// not after the layout is gone.
			mGameMenuSplashFinishListener.reload();
		}
		
		// 直接ゲームの場合には強制的に1.5秒待つ
		if (mDirectGame) {
			// This also replaces the 1 ms wait that comes from a touch.
			time = DEFAULT_FINISH_ANIMATION_WAIT_TIME;
		}
		
		RuntimeLog.d("set gone layout");		
		
		mHandler.sendEmptyMessageDelayed(GONE_LAYOUT, time);
		// Example: a touch gives time 1, so the fade starts at 1 ms and the title is restored at
		// 201 ms. From the timer, these are 1500 ms and 1700 ms.
		mHandler.sendEmptyMessageDelayed(GONE_LAYOUT_STOP, time + 200);
	}
	
	private void visibleAnimation1() {
		ImageView logo1 = (ImageView)findViewById(PackageResource.getInstance().getIdentifier("id", "ggee_game_menu_image_splash_logo1"));
		logo1.setVisibility(View.VISIBLE);
		logo1.startAnimation(mAnimationVisible);		
	}
	
	private void visibleAnimation2() {
		ImageView logo2 = (ImageView)findViewById(PackageResource.getInstance().getIdentifier("id", "ggee_game_menu_image_splash_logo2"));
		logo2.setVisibility(View.VISIBLE);
		mAnimationVibisleEndListener.setAnimationListener(this);
		logo2.startAnimation(mAnimationVibisleEndListener);		
	}
	
	private void visibleAnimation3() {
		TextView logoText1 = (TextView)findViewById(PackageResource.getInstance().getIdentifier("id", "ggee_game_menu_text_splash1"));
		logoText1.setVisibility(View.VISIBLE);
		// On SDK levels 11 to 13, the text is made visible without an animation.
		if (Build.VERSION.SDK_INT != 11 && Build.VERSION.SDK_INT != 12 && Build.VERSION.SDK_INT != 13 ) {
			logoText1.startAnimation(AnimationUtils.loadAnimation(this.getContext(), PackageResource.getInstance().getIdentifier("anim", "ggee_splash")) );
		} 
	}
	
 	private void goneLayout() {
		try {
			RuntimeLog.d("goneLayout start");
			
			mAnimationLayoutGone.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {
				}
				
				@Override
				public void onAnimationRepeat(Animation ainimation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Hides the whole splash only once the fade-out animation finishes.
					GameMenuSplash.this.setVisibility(View.GONE);
				}
			});
			RuntimeLog.d("finish animation start");
			
			startAnimation(mAnimationLayoutGone);
			if(mTitle != null){
				// The title is hidden while the splash fades; goneLayoutPostProcess shows it again
				// 200 ms later.
				mTitle.setVisibility(View.INVISIBLE);
			}
		} catch(Exception e) {
			RuntimeLog.e("goneLayout error", e);
		}
	}

 	private void goneLayoutPostProcess() {
		try {
			if(mTitle != null){
				mTitle.setVisibility(View.VISIBLE);
				mTitle.requestFocus();
			}
		} catch(Exception e) {
			RuntimeLog.e("goneLayoutPostProcess error", e);
		}
	}
}
