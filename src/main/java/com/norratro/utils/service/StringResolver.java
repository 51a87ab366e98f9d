package com.norratro.utils.service;

import android.content.Context;
import android.os.Handler;

public class StringResolver {
	public String resolve(Handler handler, Context context, String value) {
		return "";
	}
}
