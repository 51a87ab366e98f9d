/*
 * Base for the dialog text providers: it holds the context it was given and reads the title and
 * description from app metadata. A missing value becomes an empty string, so callers can pass the
 * result straight to views.
 */
package jp.privavio.tracking.sp.android.permission;

import android.content.Context;

import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public abstract class AbstractItem {


	private Context applicationContext = null;

	public AbstractItem(Context context) {
		applicationContext = context;
	}

	/**
	 * @return title
	 */
	public final String getTitle(){
		String title = MetaDataProxy.getString(applicationContext, MetaData.alertTitle);
		if (title == null) {
			title = "";
		}

		return title;
	}

	/**
	 * @return description
	 */
	public final String getDescription() {
		String desc = MetaDataProxy.getString(applicationContext, MetaData.alertDescription);
		if (desc == null) {
			desc = "";
		}

		return desc;
	}

	protected final Context getContext(){
		return applicationContext;
	}
}
