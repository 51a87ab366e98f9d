/*
 * Hosts the native code as a NativeActivity and, when GgeeJNI reports multi-view enabled, layers
 * Android views over it. It registers itself with GgeeJNI and GgeeSdk and creates hidden camera,
 * movie, progress and web-view containers, which it passes to GgeeJNI for later use. It forwards
 * pause, resume and activity results to GgeeJNI.
 */
package com.norratro.androidndk;

import android.app.NativeActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.norratro.GgeeSdk;

public class GgeeJNIActivity extends NativeActivity implements
SurfaceHolder.Callback2 {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The title bar is removed only in multi-view mode, and this happens before super.onCreate
		// because window features must be requested before content is added.
		if (GgeeJNI.getMultiViewEnabled() == true) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// Both registrations happen before super.onCreate, so they are in place when
		// NativeActivity starts up.
		GgeeJNI.setActivity(this);
		GgeeSdk.getInstance().setCurrentActivity(this);
		super.onCreate(savedInstanceState);

		if (GgeeJNI.getMultiViewEnabled() == true) {

			// マルチビュー有効で、NativeActivity で生成された WindowManager に、
			// カメラ、ムービー、OpenGL ES、プログレス、WebView 表示用の FrameLayout を追加する

			getWindow().takeSurface(null);

			// Children stack in the order they are added: camera at the back, then movie, the
			// transparent GL surface, the jacket layer and progress, with the web view in front.
			FrameLayout frameLayout = new FrameLayout(this);

			FrameLayout cameraView = new FrameLayout(this);
			cameraView.setVisibility(View.GONE);
			GgeeJNI.setCameraView(cameraView);
			frameLayout.addView(cameraView);

			FrameLayout movieView = new FrameLayout(this);
			movieView.setVisibility(View.GONE);
			GgeeJNI.setMovieView(movieView);
			frameLayout.addView(movieView);

			SurfaceView surfaceView = new SurfaceView(this);
			surfaceView.setBackgroundColor(Color.TRANSPARENT);
			SurfaceHolder holder = surfaceView.getHolder();
			holder.addCallback(this);
			// The translucent format lets the camera and movie layers behind show through
			// transparent pixels.
			holder.setFormat(PixelFormat.TRANSLUCENT);
			frameLayout.addView(surfaceView);

			RelativeLayout jacketView = new RelativeLayout(this);
			frameLayout.addView(jacketView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			GgeeJNIJacket.init(jacketView);

			RelativeLayout progressView = new RelativeLayout(this);
			progressView.setVisibility(View.GONE);
			GgeeJNI.setProgressView(progressView);
			// The same progress view is passed to both setters.
			GgeeJNI.setProgress(progressView);
			LayoutParams par = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
			frameLayout.addView(progressView, par);

			FrameLayout webViewView = new FrameLayout(this);
			webViewView.setVisibility(View.GONE);
			GgeeJNI.setWebViewView(webViewView);
			frameLayout.addView(webViewView);

			par = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
			addContentView(frameLayout, par);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		GgeeJNI.onPause();
	} // onPause

	@Override
	public void onResume() {
		super.onResume();
		GgeeJNI.onResume();
	} // onResume

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Results go to GgeeJNI only; the base class method is not called.
		GgeeJNI.onActivityResult(this, requestCode, resultCode, data);
	}

} // GgeeJNIActivity
