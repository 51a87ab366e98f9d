/*
 * Stores and reads string values in the app's private preference file, named after the package.
 * Each value passes through GgeeCipher, with the caller's identifier as the key. The public pair
 * supplies the package name, and all exceptions are swallowed.
 */
package com.norratro.androidndk;

import android.content.Context;
import android.content.SharedPreferences;

public class GgeeSharedPreferences {

    private static void    setData (Context context,
                                    String Key,
                                    String Data,
                                    String ApplicationBundleIdentifier,
                                    String PackageName )
    {
        try
        {
            SharedPreferences SharedPreferences = context.getSharedPreferences(PackageName, Context.MODE_PRIVATE);
            SharedPreferences.Editor Editor = SharedPreferences.edit();
            // A null value removes the key instead of storing it, and commit writes the change
            // synchronously.
            if (null != Data)
            {
                String EncryptionKey = GgeeCipher.encrypt(Data, ApplicationBundleIdentifier);
                Editor.putString(Key, EncryptionKey);
            }
            else
            {
                Editor.remove( Key );
            }

            Editor.commit();
        }
        catch (Exception e)
        {
        }
    }


    private static String    getData (Context context,
                                      String Key,
                                      String ApplicationBundleIdentifier,
                                      String PackageName )
    {
        String result = null;
        try
        {
            SharedPreferences SharedPreferences = context.getSharedPreferences(PackageName, Context.MODE_PRIVATE);
            // A missing key reads as an empty string, so it gives null, as does a stored empty
            // value. Any exception, for example from decrypt, also gives null.
            String EncryptionKey = SharedPreferences.getString( Key, "" );

            if (!EncryptionKey.equals(""))
            {
                result = GgeeCipher.decrypt(EncryptionKey, ApplicationBundleIdentifier);
            }
        }
        catch (Exception e)
        {
        }
        return result;
    }

    public static String    getData (Context context, String Key        , String ApplicationBundleIdentifier)
    {
        return getData( context, Key, ApplicationBundleIdentifier, context.getPackageName() );
    }

    public static void      setData (Context context, String Key, String Value, String ApplicationBundleIdentifier)
    {
        setData( context, Key, Value, ApplicationBundleIdentifier, context.getPackageName() );
    }

}
