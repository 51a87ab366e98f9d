/*
 * AIR native function that passes its first two arguments as strings, with the application
 * context, to PrivaVioConnector.removeCourse.
 */
package jp.privavio.tracking.sp.android.flash;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.privavio.tracking.sp.android.PrivaVioConnector;
import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.utils.Logger;

/**
 * removeCourseのflash用クラスです。
 */
public class RemoveCourseFunction implements FREFunction {

	@Override
	public final FREObject call(FREContext context, FREObject[] argv) {

		// Logger setup comes first so that the catch can record a failure.
		Logger.setup(context.getActivity().getApplicationContext());
		
		try {
			// A missing argument or a failed conversion throws here and is logged below, the same
			// as a send failure.
			PrivaVioConnector.removeCourse(context.getActivity().getApplicationContext(), argv[0].getAsString(), argv[1].getAsString());
		} catch (Exception e) {
			Logger.error(Service.name.getText() + " RemoveCourse", "removeCourseのデータ送信が失敗しました", e);
		}

		// Null is returned in every case, so the caller receives no success flag.
		return null;
	}
}
