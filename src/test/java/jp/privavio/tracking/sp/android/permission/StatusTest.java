package jp.privavio.tracking.sp.android.permission;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Send or don't send: no dialog title sends, a title waits for the user's choice. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

	@Test
	public void withoutADialogTitleDataIsSentAndNoDialogShown() {
		Status status = PermissionProxy.getStatus(RuntimeEnvironment.getApplication());
		assertTrue(status.isSend());
		assertFalse(status.isShowDialog());
	}

	@Test
	public void withADialogTitleDataWaitsForTheChoice() {
		Context context = RuntimeEnvironment.getApplication();
		MetaDataProxy.putString(context, MetaData.alertTitle, "Send usage data?");

		Status status = PermissionProxy.getStatus(context);
		assertFalse(status.isSend());
		assertTrue(status.isShowDialog());

		MetaDataProxy.getPreferences(context).edit().putBoolean(AbstractDialog.SHOW_FLG, false)
				.putBoolean(AbstractDialog.SEND_DATA, true).commit();
		status = PermissionProxy.getStatus(context);
		assertTrue(status.isSend());
		assertFalse(status.isShowDialog());
	}
}
