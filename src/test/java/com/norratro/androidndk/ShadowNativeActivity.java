package com.norratro.androidndk;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The platform's NativeActivity on the JVM: its onCreate loads the library its meta-data names (the game's
 * stand-in), as the platform does, but starts no native activity code (Robolectric's class loader is no
 * BaseDexClassLoader). The library is loaded from a copy: the JVM lets one class loader only load a file, and
 * this shadow's sandbox is not the one in which nativerpg loads it.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    private static boolean loaded;

    @RealObject
    private NativeActivity realActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) throws Exception {
        if (!loaded) {
            String lib = System.mapLibraryName(realActivity.getPackageManager().getActivityInfo(
                    realActivity.getComponentName(), PackageManager.GET_META_DATA)
                    .metaData.getString(NativeActivity.META_DATA_LIB_NAME));
            for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
                if (!loaded && new File(dir, lib).isFile()) {
                    File copy = File.createTempFile("native", lib);
                    copy.deleteOnExit();
                    Files.copy(new File(dir, lib).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.load(copy.getPath());
                    loaded = true;
                }
            }
        }
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
