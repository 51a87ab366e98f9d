/*
 * Drives one video player shown inside the movie view that GgeeJNI provides, through static
 * synchronized entry points. Each entry point returns -2 when GgeeJNI.getMultiViewEnabled() is
 * false, and most return -1 when no player exists. Otherwise they record the setting and post the
 * real work to the UI thread with runOnUiThread, returning 0. The nested MyVideo owns a
 * MediaPlayer and a SurfaceView. It tracks a current and a target state, so requests made before
 * asynchronous preparation finishes are applied in onPrepared. Playback begins only once both a
 * path and a live surface are present.
 */
package com.norratro.androidndk;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout.LayoutParams;

import java.io.FileDescriptor;
import java.io.IOException;

public class GgeeJNIMovie {
	/**
	 * Last requested visibility, so repeated calls with the same value post nothing.
	 */
	private static boolean mVisibility = false;
	private static MyVideo mVideo = null;
	private static boolean mLoop = false;
	/**
	 * Volume as a percentage from 0 to 100; it is turned into a player gain by multiplying by
	 * 0.01, e.g. 75 becomes 0.75f.
	 */
	private static int mVolume = 100;

	/**
	 * Acts as the single listener for both surface and player callbacks; the static wrappers reach
	 * it through runnables posted to the UI thread.
	 */
	private static class MyVideo
		implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
	      MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
	      MediaPlayer.OnVideoSizeChangedListener  {

		/**
		 * Video size reported by onVideoSizeChanged; it stays zero until known, and
		 * MySurface.onMeasure uses it to keep the aspect ratio.
		 */
		private int mWidth;
		private int mHeight;
		private SurfaceHolder mSurfaceHolder = null;
		private MediaPlayer mMediaPlayer = null;
		/**
		 * Position in milliseconds to seek to once the player is prepared; 0 means no pending
		 * seek.
		 */
		private int mSeekWhenPrepared;

	    @Override
	    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    }

	    @Override
	    public void surfaceCreated(SurfaceHolder holder) {
	        // The player needs a display, so a path that open stored earlier starts playing only
	        // from here.
	        mSurfaceHolder = holder;
	        startPlayback();
	        if ((mWidth != 0) && (mHeight != 0)) {
	        	mSurfaceHolder.setFixedSize(mWidth, mHeight);
	            GgeeJNI.getMovieView().requestLayout();
	        }
	    }

	    @Override
	    public void surfaceDestroyed(SurfaceHolder holder) {
	        // after we return from this we can't use the surface any more
	        mSurfaceHolder = null;
	        // The player is released, but mPath is kept so that a later surface can restart
	        // playback.
	        stopPlayback();
	    }

	    @Override
	    public void onPrepared(MediaPlayer mp) {
	        mCurrentState = State.Prepared;
	        // seekTo only stores the position while the player is not ready, so the pending seek
	        // is applied here.
	        if (mSeekWhenPrepared > 0) {
	        	seekTo(mSeekWhenPrepared);
	        }
	        // Starts automatically only if start or resume was requested while preparing.
	        if (mTargetState == State.Started) {
	        	start();
	        }
	    }

	    @Override
	    public void onCompletion(MediaPlayer mp) {
	        mCurrentState = State.Stopped;
	        GgeeJNI.nativeCall(GgeeJNI.NativeCall_MovieCompletion, 0);
	    }

	    @Override
	    public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
	        mCurrentState = State.Error;
	        mTargetState = State.Error;
	        // Returning false makes MediaPlayer also call onCompletion, so the native side is
	        // notified after an error too.
	        return false;
	    }
	    
	    @Override
	    public void onBufferingUpdate(MediaPlayer mp, int percent) {
	    }

	    @Override
	    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	    	mWidth = width;
	    	mHeight = height;
	        // Without a surface the size is only stored; surfaceCreated applies it later.
	        if (mSurfaceHolder != null) {
	        	mSurfaceHolder.setFixedSize(mWidth, mHeight);
	            GgeeJNI.getMovieView().requestLayout();
	        }
	    }

	    /**
	     * These shadow the outer static fields; mVolume here is a 0 to 1 gain and, with mLoop, is
	     * applied to each new MediaPlayer.
	     */
	    private String mPath;
	    private float mVolume;
	    private boolean mLoop;

		private enum State {
			Idle,
			Preparing,
			Prepared,
			Started,
			Paused,
			Stopped,
			Error,
		}

		private State mCurrentState = State.Idle;
		/**
		 * The state that was asked for, which may differ from mCurrentState until preparation
		 * finishes.
		 */
		private State mTargetState = State.Idle;

	    private boolean inPlaybackState() {
	        // True only for Prepared, Started, Paused and Stopped with a player present.
	        return mMediaPlayer != null && mCurrentState != State.Error && mCurrentState != State.Idle && mCurrentState != State.Preparing;
	    }

		private class MySurface extends SurfaceView {
			MySurface(Context context)  {
				super(context);
			}

	        // Fit the video into the measured bounds while keeping its aspect ratio
	        @Override
	        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	            // getDefaultSize gives the spec size for AT_MOST or EXACTLY, and the video size
	            // when the spec is UNSPECIFIED.
	            int width = getDefaultSize(mWidth, widthMeasureSpec);
	            int height = getDefaultSize(mHeight, heightMeasureSpec);
	            if (mWidth > 0 && mHeight > 0) {
	                // Wider video: 1920x1080 in 1000x1000 gives height 1000*1080/1920 = 562 with
	                // integer division, and the width stays 1000.
	                if ( mWidth * height  > mHeight * width ) {
	                    height = width * mHeight / mWidth;
	                } else if ( mWidth * height  < mHeight * width ) {
	                    width = height * mWidth / mHeight;
	                }
	            }
	            setMeasuredDimension(width, height);
	        }
		}

		/**
		 * volume is a gain from 0 to 1, already scaled by the caller.
		 */
		MyVideo(float volume, boolean loop) {
			mVolume = volume;
			mLoop = loop;
		}
	
		/**
		 * surfaceCreated arrives later, so playback cannot begin inside this call.
		 */
		void initSurface(Context context) {
			final SurfaceView sv = new MySurface(context);
			final SurfaceHolder sh = sv.getHolder();
			sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			sh.addCallback(this);
			// The view fills its parent and is centred, and onMeasure then shrinks one side to
			// match the video.
			final LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER);
		    GgeeJNI.getMovieView().addView(sv, lp);
		}

		void open(String path) {
			mPath = path;
			// A new path starts from the beginning, discarding any position saved by appPause.
			mSeekWhenPrepared = 0;
			startPlayback();
		}

	    private void stopPlayback() {
	        if (mMediaPlayer != null) {
	            // stop is only called in states where the player can stop; release always runs.
	            if (inPlaybackState()) {
	                mMediaPlayer.stop();
	            }
	            mMediaPlayer.release();
	            mMediaPlayer = null;
	            // mTargetState is left as it was, so a rebuilt player still honours an earlier
	            // start request.
	            mCurrentState = State.Idle;
	        }
	    }

		private void startPlayback() {
	        if (mPath == null) {
	            return;
	        }
	        if (mSurfaceHolder == null) {
	            return;
	        }
	        // Any existing player is replaced, never reused.
	        stopPlayback();
	        // Create a new media player and set the listeners
	        try {
	            mMediaPlayer = new MediaPlayer();
	            mMediaPlayer.setOnPreparedListener(this);
	            mMediaPlayer.setOnVideoSizeChangedListener(this);
	            mMediaPlayer.setOnCompletionListener(this);
	            mMediaPlayer.setOnErrorListener(this);
	            mMediaPlayer.setOnBufferingUpdateListener(this);
	            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	            mMediaPlayer.setScreenOnWhilePlaying(true);
	            mMediaPlayer.setVolume(mVolume, mVolume);
	            mMediaPlayer.setLooping(mLoop);
		        mMediaPlayer.setDisplay(mSurfaceHolder);

		        // A leading slash means a file path; any other path is opened as an asset name.
		        if (mPath.charAt(0) == '/') {
		        	mMediaPlayer.setDataSource(mPath);
		        } else {
			        AssetManager am = GgeeJNI.getContext().getAssets();
			        AssetFileDescriptor afd = am.openFd(mPath);
			        FileDescriptor fd = afd.getFileDescriptor();
			        try {
			        	// The offset and length pick the asset's bytes out of the shared
			        	// descriptor; MediaPlayer lets the caller close it once setDataSource
			        	// returns.
			        	mMediaPlayer.setDataSource(fd, afd.getStartOffset(), afd.getLength());
			        } finally {
			            afd.close();
			        }
		        }
	            // onPrepared moves the state on to Prepared when preparation completes.
	            mCurrentState = State.Preparing;
		        mMediaPlayer.prepareAsync();
	        } catch (IOException e) {
	            // Both states become Error, so inPlaybackState is false until startPlayback runs
	            // again.
	            mCurrentState = State.Error;
	            mTargetState = State.Error;
	        }
	    }

		void start() {
	        if (inPlaybackState()) {
	            mCurrentState = State.Started;
	            mMediaPlayer.start();
	        }
	        // Stored even when the player is not ready, so onPrepared can start it.
	        mTargetState = State.Started;
		}

		void stop() {
			stopPlayback();
		}

		void pause() {
	        // Acts only while actually playing.
	        if (inPlaybackState() && mMediaPlayer.isPlaying()) {
	            mCurrentState = State.Paused;
	            mMediaPlayer.pause();
	        }
	        mTargetState = State.Paused;
		}

		void resume() {
			if (inPlaybackState()) {
	            // Only a paused player is restarted here; one that is still preparing starts in
	            // onPrepared because of the target.
	            if (mCurrentState == State.Paused) {
	                mCurrentState = State.Started;
	                mMediaPlayer.start();
	            }
	        }
	        mTargetState = State.Started;
		}

		void setLooping(boolean loop) {
			mLoop = loop;
			if (mMediaPlayer != null) {
				mMediaPlayer.setLooping(mLoop);
			}
		}

		void seekTo(int msec) {
	        if (inPlaybackState()) {
	            mMediaPlayer.seekTo(msec);
	            mSeekWhenPrepared = 0;
	        } else {
	        	mSeekWhenPrepared = msec;
	        }
		}

		int getDuration() {
	        // Always reports -1, whatever the state.
	        return -1;
		}

		int getCurrentPosition() {
	        return -1;
		}

		void setVolume(float volume) {
			mVolume = volume;
			if (mMediaPlayer != null) {
				mMediaPlayer.setVolume(mVolume, mVolume);
			}
		}

		void appPause() {
			// A position is saved only if no seek is pending, so pausing twice keeps the first
			// saved position. At 12000 ms, appResume rebuilds the player and onPrepared seeks to
			// 12000.
			if (inPlaybackState() && (mSeekWhenPrepared <= 0)) {
				mSeekWhenPrepared = mMediaPlayer.getCurrentPosition();
			}
			stopPlayback();
		}

		void appResume() {
			// Resumes only if the surface is still present, since startPlayback needs it.
			startPlayback();
		}
	}

	static synchronized void onPause() {
		// Runs on the calling thread; unlike the other entry points it is not posted to the UI
		// thread.
		if (mVideo != null) {
			mVideo.appPause();
		}
	}

	static synchronized void onResume() {
		if (mVideo != null) {
			mVideo.appResume();
		}
	}

	static synchronized int setVisibility(boolean visibility) {
		if (!GgeeJNI.getMultiViewEnabled()) {
			return -2;
		}
		if (mVisibility != visibility) {
			mVisibility = visibility;
			// GONE rather than INVISIBLE, so the hidden view takes no layout space.
			final int vi = visibility ? View.VISIBLE : View.GONE;
			Runnable r = new Runnable() {
				public void run() {
		    		GgeeJNI.getMovieView().setVisibility(vi);
				}
			};
			GgeeJNI.getActivity().runOnUiThread(r);
		}
		return 0;
	}

	static synchronized int setRect(int x, int y, int w, int h) {
		if (!GgeeJNI.getMultiViewEnabled()) {
			return -2;
		}
		// When enabled, the arguments are ignored and 0 is returned.
		return 0;
	}

	static synchronized int setPath(String path) {
		if (!GgeeJNI.getMultiViewEnabled()) {
			return -2;
		}
        if (mVideo == null) {
        	// A 100 percent volume becomes a gain of 1.0f.
        	mVideo = new MyVideo(mVolume * 0.01f, mLoop);
        }
		final MyVideo v = mVideo;
		Runnable r = new Runnable() {
			public void run() {
	    		// Each call replaces the surface; the old surface's destruction stops its player,
	    		// and open starts a new one once a surface holder is recorded.
	    		GgeeJNI.getMovieView().removeAllViews();
	        	v.initSurface(GgeeJNI.getContext());
	        	v.open(path);
			}
		};
		GgeeJNI.getActivity().runOnUiThread(r);
		return 0;
	}

	static synchronized int start() {
		if (!GgeeJNI.getMultiViewEnabled()) {
			return -2;
		}
        if (mVideo == null) {
        	return -1;
        }
		final MyVideo v = mVideo;
		Runnable r = new Runnable() {
			public void run() {
	        	v.start();
			}
		};
		GgeeJNI.getActivity().runOnUiThread(r);
		return 0;
	}

	static synchronized int stop() {
		if (!GgeeJNI.getMultiViewEnabled()) {
			return -2;
		}
        if (mVideo == null) {
        	return -1;
        }
		final MyVideo v = mVideo;
		Runnable r = new Runnable() {
			public void run() {
	        	v.stop();
	    		GgeeJNI.getMovieView().removeAllViews();
			}
		};
		GgeeJNI.getActivity().runOnUiThread(r);
		// Cleared at once under the lock while the runnable keeps v; later calls return -1, and
		// the next setPath builds a fresh MyVideo.
		mVideo = null;
		return 0;
	}

	static synchronized int pause() {
		if (!GgeeJNI.getMultiViewEnabled()) {
			return -2;
		}
        if (mVideo == null) {
        	return -1;
        }
		final MyVideo v = mVideo;
		Runnable r = new Runnable() {
			public void run() {
	        	v.pause();
			}
		};
		GgeeJNI.getActivity().runOnUiThread(r);
		return 0;
	}

	static synchronized int resume() {
		if (!GgeeJNI.getMultiViewEnabled()) {
			return -2;
		}
        if (mVideo == null) {
        	return -1;
        }
		final MyVideo v = mVideo;
		Runnable r = new Runnable() {
			public void run() {
	        	v.resume();
			}
		};
		GgeeJNI.getActivity().runOnUiThread(r);
		return 0;
	}

	static synchronized int setLoop(final boolean loop) {
		if (!GgeeJNI.getMultiViewEnabled()) {
			return -2;
		}
		if (mLoop != loop) {
			// Kept even without a player, so the next MyVideo starts with it.
			mLoop = loop;
			if (mVideo != null) {
				final MyVideo v = mVideo;
				Runnable r = new Runnable() {
					public void run() {
						v.setLooping(loop);
					}
				};
				GgeeJNI.getActivity().runOnUiThread(r);
			}
		}
		return 0;
	}

	static synchronized int seekTo(final int msec) {
		if (!GgeeJNI.getMultiViewEnabled()) {
			return -2;
		}
        if (mVideo == null) {
        	return -1;
        }
		// Zero or negative positions are ignored, yet 0 is still returned.
		if (msec > 0) {
			final MyVideo v = mVideo;
			Runnable r = new Runnable() {
				public void run() {
					v.seekTo(msec);
				}
			};
			GgeeJNI.getActivity().runOnUiThread(r);
		}
		return 0;
	}

	static synchronized int getDuration(int msec[]) {
		if (!GgeeJNI.getMultiViewEnabled()) {
			return -2;
		}
        if (mVideo == null) {
        	return -1;
        }
        // msec must hold at least one element; it is read on the calling thread.
        msec[0] = mVideo.getDuration();
		return 0;
	}

	static synchronized int getCurrentPosition(int msec[]) {
		if (!GgeeJNI.getMultiViewEnabled()) {
			return -2;
		}
        if (mVideo == null) {
        	return -1;
        }
        msec[0] = mVideo.getCurrentPosition();
		return 0;
	}

	static synchronized int setVolume(final int volume) {
		if (!GgeeJNI.getMultiViewEnabled()) {
			return -2;
		}
		// Out-of-range values such as 150 are silently ignored; 50 becomes a gain of 0.5f.
		if ((volume >= 0) && (volume <= 100)) {
			if (mVolume != volume) {
				mVolume = volume;
				if (mVideo != null) {
					final float vol = mVolume * 0.01f;
					final MyVideo v = mVideo;
					Runnable r = new Runnable() {
						public void run() {
							v.setVolume(vol);
						}
					};
					GgeeJNI.getActivity().runOnUiThread(r);
				}
			}
		}
		return 0;
	}

	static synchronized int getVolume(int volume[]) {
		if (!GgeeJNI.getMultiViewEnabled()) {
			return -2;
		}
		// Reports the stored percentage, even when no player exists.
		volume[0] = mVolume;
		return 0;
	}
}
