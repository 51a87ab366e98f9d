/*
 * Holds the one process-wide FacebookApiInterface implementation: callers install it with
 * setInterface and fetch it later through the eagerly created instance.
 */
package com.norratro.facebook;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;

/**
 * Facebookインターフェース管理
 * 
 */
public final class FacebookManager implements noSdkProguardInterface{

    private static FacebookManager instance=new FacebookManager();
    /**
     * Stays null until setInterface is called, so getInterface returns null before that.
     */
    private FacebookApiInterface mFacebook=null;
    
    private FacebookManager(){
    }
    
    /**
     * FacebookAPIインターフェース設定
     * @param front FacebookAPIインターフェース
     */
    public void setInterface(FacebookApiInterface front){
        this.mFacebook=front;
        // Passing null stores null and then throws NullPointerException here, when the class name
        // is logged.
        RuntimeLog.d("FacebookManager setInstance:" + mFacebook.getClass().getName());
    }
    
    /**
     * インスタンスを取得する
     * @return インスタンス
     */
    public static FacebookManager getInstance(){
        return instance;
    }
    
    /**
     * FacebookAPIインターフェースの取得
     * @return FacebookAPIインターフェース
     */
    public FacebookApiInterface getInterface(){
        return mFacebook;
    }
}
