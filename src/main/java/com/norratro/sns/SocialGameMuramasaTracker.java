/*
 * Turns game page URLs into screen names and reports them through TrackingUtil.trackGameView. Only
 * URLs whose last path segment is exactly index.php count, and the name is built from their view
 * and action query parameters.
 */
package com.norratro.sns;

import android.net.Uri;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;
import com.norratro.utils.service.TrackingUtil;

/**
 * ゲーム画面のトラッキング.
 */
public class SocialGameMuramasaTracker implements noSdkProguardInterface{
    /**
     * Matched first as a plain substring, then exactly against the parsed last path segment.
     */
    private String mLastSegment;//URLのxxxx.phpの部分を指定。RegExpは使わない。
    private String mQueryView;
    private String mQueryAction;

    public SocialGameMuramasaTracker(){
        RuntimeLog.d("SocialGameMuramasaTracker start");
        mLastSegment = "index.php";
        mQueryView = "view";
        mQueryAction = "action";
    }

    public void sendView(String url){
        try{
            // The cheap substring test avoids parsing most URLs; a null url throws here and the
            // catch swallows it.
            if(url.indexOf(mLastSegment) != -1){
                Uri uri = Uri.parse(url);
                // Exact match, so a path ending in myindex.php passes the substring test but is
                // rejected here.
                if(mLastSegment.equals(uri.getLastPathSegment())){
                    String view = uri.getQueryParameter(mQueryView);
                    String action = uri.getQueryParameter(mQueryAction);
                    String screenName = "";
                    // Missing or empty parameters are left out: index.php?view=top&action=buy
                    // gives "view=top&action=buy", ?action=buy alone gives "action=buy", and with
                    // neither nothing is sent.
                    if((view != null) && (view.length() > 0)){
                        screenName += "view=" + view;
                    }
                    if((action != null) && (action.length() > 0)){
                        screenName += (screenName.length()>0 ? "&" : "") + "action=" + action;
                    }
                    if(screenName.length() > 0){
                        TrackingUtil.trackGameView(screenName);
                    }
                }
            }
        }catch(Exception e){
            //ignore
        }
    }
}
