/*
 * Entry point of the AIR native extension. createContext ignores its context type and returns an
 * anonymous context whose getFunctions maps nine ActionScript-facing names to new FREFunction
 * instances. Both dispose methods and initialize do nothing, so no state is held across contexts.
 */
package jp.privavio.tracking.sp.android.flash;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Adobe Airイベント実装クラスです。
 */
public class FlashConnector implements FREExtension {

	@Override
	public final FREContext createContext(String contextType) {
        return new FREContext() {
            @Override
            public void dispose() {
            }

            @Override
            public Map<String, FREFunction> getFunctions() {
                // A new map and new function objects are built on each getFunctions call. The
                // string keys are the names the ActionScript side calls by, so renaming a key
                // breaks that call.
                Map<String, FREFunction> result = new HashMap<String, FREFunction>();
                result.put("track", new TrackFunction());
                result.put("event", new EventFunction());
                result.put("eventWithMemberId", new EventWithMemberIdFunction());
                result.put("addCourse", new AddCourseFunction());
                result.put("changeCourse", new ChangeCourseFunction());
                result.put("removeCourse", new RemoveCourseFunction());
                result.put("order", new OrderFunction());
                result.put("getBrowserUrl", new GetBrowserUrlFunction());
                result.put("getDeviceId", new GetDeviceIdFunction());
                return result;
            }
        };
	}

	@Override
	public void dispose() {

	}

	@Override
	public void initialize() {

	}
}
