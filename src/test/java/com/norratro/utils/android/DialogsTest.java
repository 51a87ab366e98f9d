package com.norratro.utils.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.R;
import com.norratro.service.ServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The small dialogs: close, yes/no, game version and licenses. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private Activity activity;

    @Before
    public void setUp() {
        GgeeSdk.createInstance(RuntimeEnvironment.getApplication(), 0, "test", 0, Activity.class.getName(),
                ServiceManager.TICKET_JAPAN);
        activity = Robolectric.setupActivity(Activity.class);
    }

    private static AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void closeAndYesNoDialogsHandTheirButtonsToTheCaller() {
        final List<String> clicks = new ArrayList<String>();
        new CloseDialog(activity, R.string.ggee_ticket_rpk_update_error, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add("close");
            }
        }).show();
        AlertDialog close = latest();
        assertEquals(activity.getString(R.string.ggee_button_close), close.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        close.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        new YesNoDialog(activity, R.string.ggee_ticket_rpk_delete_confirm, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add("no");
            }
        }).show();
        AlertDialog yesNo = latest();
        assertEquals(activity.getString(R.string.ggee_ticket_rpk_delete_confirm), shadowOf(yesNo).getMessage().toString());
        assertEquals(activity.getString(R.string.ggee_Main_Yes), yesNo.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        yesNo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[close, no]", clicks.toString());
    }

    @Test
    public void versionDialogShowsGameAndPlatformVersions() {
        new GameVersionDialog(activity).showGameAndPlatformVersion("1.2", "3.4");
        assertEquals("Game Version : 1.2\nPlatform Version : 3.4", shadowOf(latest()).getMessage().toString());
    }

    @Test
    public void licensesDialogShowsTheLicensesOfTheAssets() {
        new LicensesDialog(activity).showLicensesDialog();

        ViewGroup page = (ViewGroup) ((ViewGroup) shadowOf(latest()).getView()).getChildAt(0);
        assertTrue(((TextView) page.getChildAt(0)).getText().toString().contains("Apache HttpComponents Core"));
        // all of it fits on the first page: no next button
        assertEquals(View.GONE, page.getChildAt(1).getVisibility());
    }
}
