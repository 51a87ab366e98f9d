/*
 * Adapts a list of Friend objects to rows that show each name and a profile picture, loading the
 * pictures in the background. getView either shows a picture decoded from the on-disk cache, or
 * shows a progress bar and submits a QueueThread to a three-thread pool. That thread downloads the
 * picture, writes it to the cache and posts a BitmapDisplayer to the UI thread. Because rows are
 * recycled, mImageViews records which friend id each ImageView currently stands for, and both the
 * loader and the displayer drop their work once that id has changed.
 */
package com.norratro.androidndk.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norratro.androidndk.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FriendListAdapter extends ArrayAdapter<Friend> {
	
	private static final String	GRAPH_URL  = "https://graph.facebook.com/";
	
	private boolean				mSDCardStatus = false;
	
	/**
	 * The directory ends in "/fb/", and each picture is stored in a file named by the friend id.
	 */
	private String				mCacheDir;
	
	private Activity			mActivity = null;
	private ArrayList<Friend>	mFriendList = null;
	
	private LinkedList<Friend>							mFriendQueue = null;
	private ExecutorService								mExecutorService = null;
	/**
	 * Weak keys let discarded views be collected. The map is synchronized because pool threads
	 * read it while the UI thread writes it.
	 */
	private Map<ImageView, String>						mImageViews = null;
	private Map<ProgressBar, String>					mProgressViews = null;
	
	public FriendListAdapter( Activity activity, ArrayList<Friend> friend_list ) {
		super( activity.getApplicationContext(), R.layout.ggee_dialog_friend_check, friend_list );
		
		mActivity = activity;
		mFriendList = friend_list;
		
		mSDCardStatus = true;
		
		mCacheDir = activity.getApplicationContext().getCacheDir().getAbsolutePath();
		mCacheDir += "/fb/";
		
		if ( new File( mCacheDir ).isDirectory() == false ) {
			new File( mCacheDir ).mkdirs();
		}
		
		mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
		mProgressViews = Collections.synchronizedMap(new WeakHashMap<ProgressBar, String>());
		mFriendQueue = new LinkedList<Friend>();
		mFriendQueue.clear();
		
		// 3スレッドでとってくる
		mExecutorService = Executors.newFixedThreadPool( 3 );
	}

	/**
	 * Deletes the files directly inside the cache directory but not the directory itself; any
	 * exception ends the pass silently.
	 */
	public void deleteCache() {
		try {
			if ( mSDCardStatus != true ) {
				return;
			}

			File	myDir = new File( mCacheDir );
			if ( myDir.isDirectory() == true ) {
				String[] children = myDir.list();
				for ( int i = 0; i < children.length; i++)
				{
					new File( myDir, children[i] ).delete();
				}
			}
		} catch ( Exception e ) {
			return;
		}
	}
	
    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        View v = convertView;
        ViewHolder holder;
        
        if ( v == null ) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate( R.layout.ggee_dialog_friend_check, null );
			
			TextView title = (TextView)v.findViewById(R.id.ggee_friend_dialog_title);
			ImageView icon = (ImageView)v.findViewById(R.id.ggee_friend_dialog_icon);
			ProgressBar progress = (ProgressBar)v.findViewById(R.id.ggee_friend_dialog_progress);

			holder = new ViewHolder();
			holder.title = title;
			holder.icon = icon;
			holder.progress = progress;
			v.setTag(holder);
        }
		else{
			holder = (ViewHolder)v.getTag();
		}

        // 画像をスレッドで取得し、取得し終わるまではprogressを表示
        try {
        	Friend friend = mFriendList.get(position);
        	TextView title = holder.title;
        	ImageView icon = holder.icon;
        	ProgressBar progress = holder.progress;
			title.setText( friend.mName );
			
			// 画像をキューに入れなおす
			mImageViews.put(icon, friend.mId);
			mProgressViews.put(progress, friend.mId);
			QueueData data = new QueueData(friend.mId, new ViewData(icon, progress));
			// A cache hit is displayed at once. A miss shows the progress bar and leaves the load
			// to the pool, which checks the cache again before downloading.
			Bitmap bitmap = getCacheImage(friend.mId);
			if ( bitmap != null ) {
				// キャッシュの画像を表示
				BitmapDisplayer bd = new BitmapDisplayer(bitmap, data);
				mActivity.runOnUiThread(bd);
			}
			else {
				// 画像を新規登録する
				mExecutorService.submit(new QueueThread(data));
				ProgressDisplayer bd = new ProgressDisplayer(data);
				mActivity.runOnUiThread(bd);
			
			}
        } catch ( Exception e ) {
        }

        return v;
    } 
    
    private static class ViewHolder {
        TextView title;
        ImageView icon;
        ProgressBar progress;
    }
    
    class ProgressDisplayer implements Runnable{
        QueueData data;
        public ProgressDisplayer(QueueData d){
        	data = d;
        }
        public void run(){
            data.view.progress.setVisibility(ProgressBar.VISIBLE);
            data.view.icon.setVisibility(ImageView.GONE);
            // Clearing the background stops a recycled row from showing the previous friend's
            // picture while the new one loads.
            data.view.icon.setBackgroundDrawable(null);
        }
    }
    
    class BitmapDisplayer implements Runnable{
        Bitmap bitmap;
        QueueData data;
        public BitmapDisplayer(Bitmap b, QueueData d){
        	bitmap = b;
        	data = d;
        }
        public void run(){
            // Checked again on the UI thread, because the view may have been rebound while the
            // bitmap was loading.
            if(imageViewReused(data))
                return;
            Drawable drawable = new BitmapDrawable(bitmap);
            data.view.progress.setVisibility(ProgressBar.GONE);
            data.view.icon.setVisibility(ImageView.VISIBLE);
            data.view.icon.setBackgroundDrawable(drawable);
        }
    }
	
	public class ViewData {
		public ImageView icon;
		public ProgressBar progress;
		
		public ViewData(ImageView i, ProgressBar p){
			this.icon = i;
			this.progress = p;
		}
	}
	
    public class QueueData {
    	public String id;
    	public ViewData view;
    	
    	public QueueData(String i, ViewData v){
    		id = i;
    		view = v;
    	}
    }
	
	/**
	 * Runs on a pool thread. Any failure is swallowed, so no BitmapDisplayer is posted and the row
	 * keeps its progress bar.
	 */
	class QueueThread implements Runnable {
		QueueData mQueueData = null;
		
		QueueThread( QueueData queue_data ) {
			mQueueData = queue_data;
		}
		
		public void run() {
			try {
				if ( imageViewReused(mQueueData) == true ) {
					return;
				}
				Bitmap bitmap = getCacheImage(mQueueData.id);
				if ( bitmap == null ) {
					bitmap = loadImage( mQueueData.id );
					setCacheImage( mQueueData.id, bitmap );
				}
				BitmapDisplayer bd = new BitmapDisplayer(bitmap, mQueueData);
				mActivity.runOnUiThread(bd);
			} catch ( Exception e ) {
			}
		}
	}

	/**
	 * Returns true when the view has no recorded id or now stands for another friend. For example,
	 * a row view bound to id A and then rebound to id B makes a pending load for A return true,
	 * and that load is dropped.
	 */
	boolean imageViewReused(QueueData data){
		String tag = mImageViews.get(data.view.icon);
		if(tag == null || !tag.equals(data.id))
			return true;
		return false;
	}
	
	public Bitmap loadImage( String id ) throws IOException {

		String	picture_url = GRAPH_URL;
		
		picture_url	+= id+"/picture";
		
		URL url = new URL( picture_url );
		InputStream is = url.openStream();
		
		Bitmap image;
		try {
			image = BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
		
		return image;
	}
	
	/**
	 * Writes the bitmap as JPEG at quality 100 only when no file exists for that id, so the first
	 * stored picture is kept. Synchronized with getCacheImage on the adapter, so a read and a
	 * write through these two methods never overlap.
	 */
	private synchronized void setCacheImage( String name, Bitmap bitmap ) throws IOException {
		if ( mSDCardStatus == false ) {
			return;
		}
		File file = new File( mCacheDir + name );
		if (!file.exists() ) {
			FileOutputStream fos = new FileOutputStream( file, true );
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		}
	}
	
	/**
	 * Returns null when no cached file exists for the id; BitmapFactory also returns null for a
	 * file it cannot decode.
	 */
	private synchronized Bitmap getCacheImage( String name ) throws IOException {
		Bitmap bitmap = null;
		if ( mSDCardStatus == false ) {
			return null;
		}

		File file = new File( mCacheDir + name );
		if ( file.exists() == true ) {
			FileInputStream fis = new FileInputStream( file );
			try {
				bitmap = BitmapFactory.decodeStream( fis );
			} finally {
				fis.close();
			}
		}
		
		return bitmap;
	}
}
