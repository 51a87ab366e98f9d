/*
 * AIR native function that returns PrivaVioConnector.getBrowserUrl for the application context,
 * wrapped as an FREObject.
 */
package jp.privavio.tracking.sp.android.flash;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.privavio.tracking.sp.android.PrivaVioConnector;
import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.utils.Logger;

/**
 * getBrowserUrlのflash用クラスです。
 */
public class GetBrowserUrlFunction implements FREFunction {

	@Override
	public final FREObject call(FREContext context, FREObject[] argv) {
		Logger.setup(context.getActivity().getApplicationContext());

		// Stays null if either the lookup or FREObject.newObject throws, so on failure the AIR
		// caller gets null instead of an exception.
		FREObject result = null;
		try {
			result = FREObject.newObject(PrivaVioConnector.getBrowserUrl(context.getActivity().getApplicationContext()));
		} catch (Exception e) {
			// The error is logged and swallowed, and the null result is returned below.
			Logger.error(Service.name.getText() + " getBrowserUrl", "ブラウザURLの取得に失敗しました", e);
		}

		return result;
	}
}
