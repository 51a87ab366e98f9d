/*
 * Drives the device camera for the native side through static entry points that return a status
 * code. The code is -2 when multi-view is off or a requested facing has no camera, -5 for an
 * unknown facing, and 0 otherwise. The first call to setVisibility, start, stop, changeFacing or
 * takePicture runs initOnce, which maps facings to camera numbers and creates the single MyCamera.
 * The work itself is posted to the UI thread and runs after the synchronized method has returned,
 * so the results of start and picture capture reach the native side later through
 * GgeeJNI.nativeCall. Pause and resume release the camera and reopen it if preview had been
 * started.
 */
package com.norratro.androidndk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GgeeJNICamera {

	/**
	 * Wraps one Camera plus its preview surface; the static methods reach it only through
	 * runnables posted to the UI thread.
	 */
	private static class MyCamera implements
		SurfaceHolder.Callback,
		Camera.AutoFocusCallback,
		Camera.PictureCallback {

		private int mNo;
		/**
		 * While true, startCamera does nothing.
		 */
		private boolean mAppPaused;
		/**
		 * True between start and stop; decides whether the camera is reopened after resume or a
		 * camera switch.
		 */
		private boolean mStartPreview;
		private Camera mCamera;
		/**
		 * Held while the preview surface exists, so a camera opened later can attach to it at
		 * once.
		 */
		private SurfaceHolder mSurfaceHolder;
		/**
		 * Target file for the picture in progress, set by takePicture and read in onPictureTaken.
		 */
		private String mPath;

		/*
		 * SurfaceHolder.Callback
		 */

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Preview is stopped before the holder is re-attached because the surface changed; IO
			// failures are ignored.
			if (mCamera != null) {
				try {
					mCamera.stopPreview();
					mCamera.setPreviewDisplay(holder);
					mCamera.startPreview();
				} catch (IOException e) {
				}
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mSurfaceHolder = holder;
			if (mCamera != null) {
				try {
					mCamera.setPreviewDisplay(holder);
					mCamera.startPreview();
				} catch (IOException e) {
				}
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Cleared first so a later startCamera does not attach a destroyed surface.
			mSurfaceHolder = null;
			if (mCamera != null) {
				try {
					mCamera.stopPreview();
					mCamera.setPreviewDisplay(null);
				} catch (IOException e) {
				}
			}
		}

		/*
		 * Camera.AutoFocusCallback
		 */

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Shoots whether or not focusing succeeded; only the JPEG callback is given, so
			// onPictureTaken receives JPEG bytes.
			mCamera.takePicture(null, null, this);
		}

		/*
		 * Camera.PictureCallback
		 */

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			camera.cancelAutoFocus();

			// JPEG デコード
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

			// 画像ファイル保存
			if (bitmap != null) {
				// Parent directories are created first, and file errors are swallowed; if decoding
				// returned null, no file is written.
				try {
					File file = new File(mPath);
					File parentFile = file.getParentFile();
					if (parentFile != null) {
						parentFile.mkdirs();
					}
					FileOutputStream fileOutputStream = new FileOutputStream(mPath);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
					fileOutputStream.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}

			mCamera.startPreview();
			// Reports completion with 0 whether or not the file was saved, after preview is
			// restarted, since taking a picture stops it.
			GgeeJNI.nativeCall(GgeeJNI.NativeCall_CameraTakePicture, 0);
			mCamera.cancelAutoFocus();
		}

		/*
		 * インタフェース
		 */

		MyCamera(int no, boolean appPaused) {
			mNo = no;
			mAppPaused = appPaused;
		}

		private void startCamera(boolean sendFailedEvent) {
			// Opens only when no camera is held, a camera number exists (initOnce leaves -1 when
			// no camera faces back) and the app is not paused.
			if (mCamera == null && mNo >= 0 && mAppPaused == false) {
				int result = -1;
				try {
					mCamera = Camera.open(mNo);
					if (mSurfaceHolder != null) {
						try {
							mCamera.setPreviewDisplay(mSurfaceHolder);
							mCamera.startPreview();
						} catch (IOException e) {
						}
					}
					// 0 means the camera opened; the value stays -1 if Camera.open threw, for
					// example when another client holds the camera.
					result = 0;
				} catch (RuntimeException e) {
				}
				// Only start passes true, so the native side hears the open result for explicit
				// starts but not for reopening after resume or a camera switch; when the guard
				// above fails, nothing is sent even on start.
				if (sendFailedEvent == true) {
					GgeeJNI.nativeCall(GgeeJNI.NativeCall_CameraStart, result);
				}
			}
		}

		private void stopCamera() {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
		}

		void setVisibility(boolean visible) {
			FrameLayout cameraView = GgeeJNI.getCameraView();
			if (visible == true) {

				// Each show replaces the container's content with a fresh SurfaceView, whose
				// creation callback attaches any open camera.
				cameraView.removeAllViews();

				SurfaceView surfaceView = new SurfaceView(GgeeJNI.getActivity());
				surfaceView.setZOrderMediaOverlay(true);
				surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				surfaceView.getHolder().addCallback(this);

				FrameLayout.LayoutParams par = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT,
					Gravity.CENTER);
				cameraView.addView(surfaceView, par);
				cameraView.setVisibility(View.VISIBLE);

			} else {
				cameraView.removeAllViews();
				cameraView.setVisibility(View.GONE);
			}
		}

		void start() {
			mStartPreview = true;
			startCamera(true);
		}

		void stop() {
			mStartPreview = false;
			stopCamera();
		}

		void takePicture(String path) {
			if (mCamera == null) {
				// With no open camera, the completion event is sent at once with 0 and no file is
				// written.
				GgeeJNI.nativeCall(GgeeJNI.NativeCall_CameraTakePicture, 0);
			} else {
				mPath = path;
				// The picture itself is taken from onAutoFocus once focusing finishes.
				mCamera.autoFocus(this);
			}
		}

		void setCameraNo(int no) {
			mNo = no;
			// Switching always releases the current camera; it reopens on the new number only if
			// preview was started.
			stopCamera();
			if (mStartPreview == true) {
				startCamera(false);
			}
		}

		void appPause() {
			mAppPaused = true;
			stopCamera();
		}

		void appResume() {
			mAppPaused = false;
			if (mStartPreview == true) {
				startCamera(false);
			}
		}

	} // MyCamera

	private static boolean mInitOnce;
	private static int mCameraNo;
	/**
	 * Indexed by CameraInfo facing (back 0, front 1); -1 means no camera has that facing.
	 */
	private static int[] mFacingToCameraNo = { -1, -1 };
	private static boolean mVisibility;
	/**
	 * Kept at class level so a MyCamera created after onPause starts out paused.
	 */
	private static boolean mAppPaused;
	private static MyCamera mCamera;

	static synchronized void onPause() {
		mAppPaused = true;
		if (mCamera != null) {
			mCamera.appPause();
		}
	}

	static synchronized void onResume() {
		mAppPaused = false;
		if (mCamera != null) {
			mCamera.appResume();
		}
	}

	private static void initOnce() {
		if (mInitOnce == false) {

			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int i = Camera.getNumberOfCameras();
			// Counts down, so when several cameras share a facing the lowest index wins, e.g.
			// cameras 0 back, 1 front and 2 back map back to 0 and front to 1.
			while (--i >= 0) {
				Camera.getCameraInfo(i, cameraInfo);
				switch (cameraInfo.facing) {
				case Camera.CameraInfo.CAMERA_FACING_BACK:
				case Camera.CameraInfo.CAMERA_FACING_FRONT:
					mFacingToCameraNo[cameraInfo.facing] = i;
					break;
				}
			}

			// 背面優先
			mCameraNo = mFacingToCameraNo[Camera.CameraInfo.CAMERA_FACING_BACK];
			// The back camera is the default; with none, MyCamera gets -1 and opens nothing until
			// changeFacing supplies a number.
			mCamera = new MyCamera(mCameraNo, mAppPaused);

			mInitOnce = true;
		}
	}

	public synchronized static int setVisibility(final boolean visibility) {
		int result;
		if (GgeeJNI.getMultiViewEnabled() == false) {
			result = -2;
		} else {
			initOnce();
			// Posts only when the value changes, so repeated calls with the same value do nothing.
			if (mVisibility != visibility) {
				mVisibility = visibility;
				GgeeJNI.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mCamera.setVisibility(visibility);
					}
				});
			}
			result = 0;
		}
		return result;
	}

	public synchronized static int setRect(int x, int y, int w, int h) {
		int result;
		if (GgeeJNI.getMultiViewEnabled() == false) {
			result = -2;
		} else {
			// TODO 未対応
			result = 0;
		}
		return result;
	}

	public synchronized static int start() {
		int result;
		if (GgeeJNI.getMultiViewEnabled() == false) {
			result = -2;
		} else {
			initOnce();
			GgeeJNI.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mCamera.start();
				}
			});
			result = 0;
		}
		return result;
	}

	public synchronized static int stop() {
		int result;
		if (GgeeJNI.getMultiViewEnabled() == false) {
			result = -2;
		} else {
			initOnce();
			GgeeJNI.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mCamera.stop();
				}
			});
			result = 0;
		}
		return result;
	}

	public synchronized static int changeFacing(int facing) {
		int result;
		if (GgeeJNI.getMultiViewEnabled() == false) {
			result = -2;
		} else {
			initOnce();
			switch (facing) {
			case Camera.CameraInfo.CAMERA_FACING_BACK:
			case Camera.CameraInfo.CAMERA_FACING_FRONT:
				// A known facing without a camera returns -2 and keeps the current camera.
				final int no = mFacingToCameraNo[facing];
				if (no == -1) {
					result = -2;
				} else {
					mCameraNo = no;
					GgeeJNI.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mCamera.setCameraNo(no);
						}
					});
					result = 0;
				}
				break;
			default:
				result = -5;
				break;
			}
		}
		return result;
	}

	public synchronized static int takePicture(final String path) {
		int result;
		if (GgeeJNI.getMultiViewEnabled() == false) {
			result = -2;
		} else {
			initOnce();
			// The path is captured for the UI-thread runnable; the outcome arrives later through
			// the CameraTakePicture native call.
			GgeeJNI.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mCamera.takePicture(path);
				}
			});
			result = 0;
		}
		return result;
	}

}
