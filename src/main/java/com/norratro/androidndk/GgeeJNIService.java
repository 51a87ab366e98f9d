package com.norratro.androidndk;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.norratro.GgeeSdk;

public class GgeeJNIService {
    public static final String TICKETLOADER_EXTERNAL_PUBLIC_KEY = "YOUR_TICKETLOADER_KEY";

    /**
     * An unrecognised service id leaves s null, and string concatenation in launchMarket then
     * turns it into the text "null".
     */
    public static String packageBaseName () {
    	String s = null;
    	int service_id = GgeeSdk.getInstance().getServiceId();
    	switch(service_id){
    	case 2: s = "com.norratro.vividruntime.gg_"; break;
    	case 3: s = "com.norratro.vividruntime.ga_"; break;
    	case 10: s = "com.norratro.vividruntime.kg_"; break;
    	case 11: s = "com.norratro.vividruntime.ja_"; break;
    	case 1: s = "com.norratro.vividruntime.game_ticket_";
    	}
    	return s;
    }

    public static String getScheme ()
    {
    	String s = null;
    	int service_id = GgeeSdk.getInstance().getServiceId();
    	switch(service_id){
    	case 2: s = "ggee-ticket-gg"; break;
    	case 3: s = "ggee-ticket-ga"; break;
    	case 10: s = "ggee-ticket-kg"; break;
    	case 11: s = "ggee-ticket-ja"; break;
    	case 1: s = "ggee-ticket"; break;
    	}
        return s;
    }

    public static void launchApp (String objectId) {
    	try {
    		Intent it = new Intent(Intent.ACTION_VIEW);
    		final Uri uri = Uri.parse(getScheme() + "://launch/" + objectId + "/");
    		it.setData(uri);
    		// NEW_TASK lets startActivity work from a Context that is not an Activity.
    		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		GgeeJNI.getContext().startActivity(it);
    	}
    	catch (Exception e) {
    		launchMarket (objectId);
    	}
    }

    public static void launchMarket (String packageName) {
    	try {
    		String base = packageBaseName();
    		final Uri uri = Uri.parse("market://details?id=" + base + packageName);
    		Intent it = new Intent(Intent.ACTION_VIEW, uri);
    		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		if (Build.VERSION.SDK_INT > 9) {
    			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		}
    		GgeeJNI.getContext().startActivity(it);
    	}
    	catch (Exception e) {
    	}
    }

}
