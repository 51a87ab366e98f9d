/*
 * AIR native function that returns PrivaVioDevice.getId for the application context, wrapped as an
 * FREObject.
 */
package jp.privavio.tracking.sp.android.flash;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;
import jp.privavio.tracking.sp.android.utils.Logger;

/**
 * getDeviceIdのflash用クラスです。
 */
public class GetDeviceIdFunction implements FREFunction {

	@Override
	public final FREObject call(FREContext context, FREObject[] argv) {
		Logger.setup(context.getActivity().getApplicationContext());

		// Stays null when getId or the wrapping throws, so the AIR side gets null instead of an
		// error.
		FREObject result = null;
		try {
			result = FREObject.newObject(PrivaVioDevice.getId(context.getActivity().getApplicationContext()));
		} catch (Exception e) {
			// Failures are logged and not rethrown.
			Logger.error(Service.name.getText() + " getDeviceId", "デバイスIDの取得に失敗しました", e);
		}

		return result;
	}
}
