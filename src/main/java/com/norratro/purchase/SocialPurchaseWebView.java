/*
 * Shows the purchase web page inside a JacketView and turns events from that page into messages on
 * the Handler given to set. A navigation whose URL starts with either jacket URL is stopped and
 * posted to the handler. Page script calls the SocialPurchaseJI methods, registered as
 * "vividruntime", to start a purchase or close the view. set must run before the page loads,
 * because both paths read the handler field it stores.
 */
package com.norratro.purchase;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norratro.service.RegionManager;
import com.norratro.sns.JacketView;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

public class SocialPurchaseWebView extends JacketView{

	private Handler handler;
	/**
	 * Both prefixes are read from the RegionManager singleton once, when the class loads, and stay
	 * fixed afterwards.
	 */
	private static final String jacketUrl1 = RegionManager.getInstance().getJacket(RegionManager.TYPE_URL_HTTP);
	private static final String jacketUrl2 = RegionManager.getInstance().getJacket(RegionManager.TYPE_URL_HTTPS);
	
	public SocialPurchaseWebView(Context context) {
		super(context);
	}

	/**
	 * Calls super.set first, then sets the web view client and adds the script interface, so the
	 * client set here is the one in effect once set returns.
	 */
	@Override
	public void set(Handler handler, String jacketUrl, String viewName, String progressUrl, ProgressBar progressBar){
		super.set(handler, jacketUrl, viewName, progressUrl, progressBar);
		
		this.handler = handler;
		
	    PurchaseWebViewClient purchaseWebViewClient = new PurchaseWebViewClient(getContext());
	    setWebViewClient(purchaseWebViewClient);
	    
	    // JavascriptInterfaceの追加
	    addJavascriptInterface(new SocialPurchaseJI(), "vividruntime");
	}
	
    private class PurchaseWebViewClient extends JacketWebViewClient {
    	public PurchaseWebViewClient( Context context ) {
    		super(context);
    	}
    	@Override
    	public boolean shouldOverrideUrlLoading (WebView view, String url) {
    		boolean isController;
    		RuntimeLog.d("shouldOverrideUrlLoading() url:" + url);
    		// Returning true stops the WebView from loading the URL itself; the URL goes to the
    		// handler as message 0x70005 instead. Any other URL is left to the base client.
    		if( url.startsWith( jacketUrl1 ) || url.startsWith( jacketUrl2 ) ){
    			// URLをhandlerへ通知
        		handler.sendMessage(handler.obtainMessage( 0x70005, url ));
    			isController = true;
    		}else{
    			isController = super.shouldOverrideUrlLoading( view, url );
    		}
    		return isController;
    	}
    }
    
	public class SocialPurchaseJI extends JacketView.JI implements noProguardInterface{
		/**
		 * Shared by purchaseStart and purchaseStartMyCard, so a call to either one blocks both for
		 * about 2000 ms.
		 */
		boolean lockPurchaseStart;
		public SocialPurchaseJI(){
			super();
			lockPurchaseStart = false;
		}
		
		/**
		 * Purchaseの購入処理を実行します。
		 * @param coinId
		 * コインID
		 */
		@JavascriptInterface
		public void purchaseStart( int coinId )
		{
			RuntimeLog.d("SocialPurchaseJI purchaseStart() coinId:" + coinId + " lockPurchaseStart:" + lockPurchaseStart);
			// 多重起動防止。解除処理は作らず、2000ms経過後に開放。
			if( lockPurchaseStart ==false ){
				lockPurchaseStart = true;
				// handlerへ通知。
				handler.sendMessage(handler.obtainMessage(0x70002, coinId,-1));
				// The thread only schedules the unlock. The reset itself runs on the handler's
				// thread after the delay, and nothing else clears the lock.
				new Thread(new Runnable(){
					@Override
					public void run(){									
						// 2000ms後にlockPurchaseStartの解除
						handler.postDelayed(new Runnable(){
							@Override
							public void run() {
								lockPurchaseStart = false;
							}
						}, 2000);
					}
				}).start();
			}
		}
		
		/**
		 * MyCard専用のpurchaseStartメソッド
		 * @param coinId
		 */
		@JavascriptInterface
		public void purchaseStartMyCard( int coinId )
		{
			RuntimeLog.d("SocialPurchaseJI purchaseStart() coinId:" + coinId + " lockPurchaseStart:" + lockPurchaseStart);
			// 多重起動防止。解除処理は作らず、2000ms経過後に開放。
			if( lockPurchaseStart ==false ){
				lockPurchaseStart = true;
				// handlerへ通知。
				// 第3引数: option (1:MyCard, -1:other)
				handler.sendMessage(handler.obtainMessage(0x70002, coinId, 1));
				new Thread(new Runnable(){
					@Override
					public void run(){									
						// 2000ms後にlockPurchaseStartの解除
						handler.postDelayed(new Runnable(){
							@Override
							public void run() {
								lockPurchaseStart = false;
							}
						}, 2000);
					}
				}).start();
			}
		}
		
		/**
		 * 購入画面を閉じる要求をhandlerへ通知します。
		 * @param url
		 */
		@JavascriptInterface
		public void closePurchaseView( String url )
		{
			RuntimeLog.d("SocialPurchaseJI closePurchaseView() url:" + url);
			// handlerへ通知。
			handler.sendMessage(handler.obtainMessage(0x70003,url));
		}
		
		/**
		 * 閉じる要求をhandlerへ通知します。
		 */
		@JavascriptInterface
		public void close()
		{
			RuntimeLog.d("SocialPurchaseJI close()");
			// handlerへ通知。
			handler.sendMessage(handler.obtainMessage(0x70004));
		}
		
		
		/**
		 * 閉じる要求をhandlerへ通知します。
		 * @param viewName
		 */
		@Override
		@JavascriptInterface
		public void jacket_viewRemove( String viewName )
		{
			// viewName is only logged and super is not called; this override sends the same
			// 0x70004 message as close().
			RuntimeLog.d("jacket_viewRemove() name:" + viewName);
			// handlerへ通知。
			handler.sendMessage(handler.obtainMessage(0x70004));
		}
	} 
}
