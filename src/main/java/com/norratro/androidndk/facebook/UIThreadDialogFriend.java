/*
 * Shows a non-cancelable friend picker built on a FriendListAdapter and tells the listener whether
 * a friend was chosen. Picking a row sets that Friend's isCheck flag in the shared list, so the
 * caller reads the choice from its own list, not from a return value. The constructor creates an
 * fb folder under the app cache directory, and deleteCacheDir later clears the files in it.
 */
package com.norratro.androidndk.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.norratro.service.PackageResource;

import java.io.File;
import java.util.ArrayList;

public class UIThreadDialogFriend implements UIThreadDialogInterface {
	private boolean mRet = false;
	private String mCacheDir = null;
	private boolean mSDCardStatus = false;
	
	private Activity mAct;
	private ArrayList<Friend> mFriendList;
	private AlertDialog mDialog;
	
	private UIThreadDialogListener mListener;
	
	UIThreadDialogFriend(Activity act, ArrayList<Friend> list) {
		mAct = act;
		mFriendList = list;

		// This is always true here, so deleteCacheDir always tries the cleanup.
		mSDCardStatus = true;
		mCacheDir = act.getApplicationContext().getCacheDir()
				.getAbsolutePath();
		mCacheDir = mCacheDir + "/fb/";
		if (!new File(mCacheDir).isDirectory()) {
			new File(mCacheDir).mkdirs();
		}
	}

	/*
	 * フレンドリスト選択ダイアログを表示する。
	 */
	public void show(UIThreadDialogListener listener) {
		mListener = listener;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
		// Consumes the search key so it cannot act on the dialog. Other keys fall through.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		builder.setCancelable(false);
		builder.setTitle(mAct.getString(PackageResource.getInstance().getIdentifier("string", "ggee_frined_list_title")));
		builder.setNegativeButton(mAct.getString(PackageResource.getInstance().getIdentifier("string", "ggee_cancel")),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mListener.onConplite(false);
			}
		});

		FriendListAdapter adapter = new FriendListAdapter(mAct, mFriendList);

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// whichButton is the clicked row's position and is used as an index into
				// mFriendList.
				mFriendList.get(whichButton).isCheck = true;
				mRet = true;
				mListener.onConplite(true);
				mDialog.dismiss();
			}
		});
		mDialog = builder.create();
		mDialog.show();
	}
	
	public void dismiss() {
		if(( mDialog != null)&&( mDialog.isShowing() )) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	public boolean result() {
		return mRet;
	}
	
	public void deleteCacheDir() {
		if (mSDCardStatus) {
			File directory = new File(mCacheDir);
			if (directory.isDirectory()) {
				deleteFileOnly(directory);
			}
		}
	}
	
	/**
	 * Deletes only plain files directly inside the folder. Subfolders and their contents remain,
	 * and the result is always true.
	 */
	private static boolean deleteFileOnly(File dirOrFile) {
		if (dirOrFile.isDirectory()) {
			String[] children = dirOrFile.list();
			for (int i = 0; i < children.length; i++) {
				File f = new File(dirOrFile, children[i]);
				if (f.isFile()) {
					f.delete();
				}
			}
		}
		return true;
	}
}
