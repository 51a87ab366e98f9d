/*
 * AIR native function that calls PrivaVioConnector.track with the application context and returns
 * null.
 */
package jp.privavio.tracking.sp.android.flash;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.privavio.tracking.sp.android.PrivaVioConnector;

/**
 * trackのflash用クラスです。
 */
public class TrackFunction implements FREFunction {

	@Override
	public final FREObject call(FREContext context, FREObject[] argv) {
        // Unlike the other functions in this package, there is no Logger setup or catch here, so
        // any exception from track goes to the AIR runtime.
        PrivaVioConnector.track(context.getActivity().getApplicationContext());
        return null;
	}

}
