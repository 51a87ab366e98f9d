/*
 * Holds one friend's id and name with three boolean flags that start false; only isInstalled can
 * be set, through the three-argument constructor.
 */
package com.norratro.androidndk.facebook;

public class Friend {
	
	public String			mId;
	public String			mName;
	public boolean			isInstalled;
	public boolean			isCheck;
	public boolean			isLoad;	// プロフィール画像取得ずみ
	
	Friend() {
		init();
	}
	
	Friend( String id, String name, boolean isInstalled ) {
		
		init();
		
		mId				= id;
		mName			= name;
		this.isInstalled	= isInstalled;
	}			
	
	private void init() {
		isInstalled	= false;
		isCheck		= false;
		isLoad		= false;
	}
	
}
