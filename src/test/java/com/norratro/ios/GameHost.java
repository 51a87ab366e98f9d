package com.norratro.ios;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.norratro.androidndk.GgeeJNI;
import com.norratro.service.ServiceManager;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The program on its host: started as the launcher starts it, logged in, and its screen shown. */
public final class GameHost {

    private GameHost() {
    }

    /** Starts the manifest's launcher activity with its launch intent (the Application is up already). */
    public static Activity start() throws ReflectiveOperationException {
        // the JNI bridge keeps the login's access token for the process: each start begins without one
        clearStatics(GgeeJNI.class, "mAccessToken");
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Sets static fields back to what a new process starts with (null, false, 0): here one process runs every test. */
    public static void clearStatics(Class<?> type, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? false : f.getType() == int.class ? (Object) 0 : null);
        }
    }

    /**
     * The screen the caller started for its result, shown with the caller as its calling activity (a page the
     * tracker opens in the browser aside).
     */
    public static <T extends Activity> ActivityController<T> screen(Activity caller, Class<T> type)
            throws InterruptedException {
        ShadowActivity.IntentForResult[] started = {null};
        waitFor(() -> {
            started[0] = shadowOf(caller).getNextStartedActivityForResult();
            return started[0] != null && started[0].intent.getComponent() != null;
        });
        assertEquals(type.getName(), started[0].intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, started[0].intent);
        shadowOf(screen.get()).setCallingActivity(caller.getComponentName());
        return screen.setup();
    }

    /** Signs in on the ticket server's login page and keeps its session cookie, as the login web view does. */
    public static void login() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(ServiceManager.getInstance().getLoginUrl()).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("email=player%40example.com".getBytes("UTF-8"));
        }
        String cookie = c.getHeaderField("Set-Cookie");
        c.getInputStream().close();
        CookieManager.getInstance().setCookie(ServiceManager.getInstance().getServerAddress(), cookie);
    }

    /** Runs the main looper until the condition holds; background threads run meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A call the game makes from its own (GL) thread. */
    public static <T> FutureTask<T> inBackground(Callable<T> call) {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        return task;
    }

    /** What the screen shows: each view of the window, one a line. */
    public static String screen(Activity activity) {
        StringBuilder s = new StringBuilder();
        describe(activity.getWindow().getDecorView(), "", s);
        return s.toString();
    }

    private static void describe(View v, String indent, StringBuilder s) {
        s.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() > 0) {
            try {
                s.append(" id/").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                // an id given in code
            }
        }
        s.append(' ').append(v.getWidth()).append('x').append(v.getHeight());
        s.append(v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " gone" : " invisible");
        if (v.isFocused()) {
            s.append(" focused");
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            s.append(" \"").append(((TextView) v).getText()).append('"');
        }
        s.append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                describe(((ViewGroup) v).getChildAt(i), indent + "  ", s);
            }
        }
    }
}
