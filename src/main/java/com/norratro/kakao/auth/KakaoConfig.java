/*
 * Supplies the Kakao client id, secret and exec URI scheme through ResourceConfig for the
 * environment index set by setEnvironment, which is 0 by default. If a development value exists
 * for that environment, the plain XML value is read; otherwise the encrypted one is read. Any read
 * error is logged and yields an empty string.
 */
package com.norratro.kakao.auth;

import android.content.Context;

import com.norratro.utils.ResourceConfig;
import com.norratro.utils.android.RuntimeLog;

public class KakaoConfig extends ResourceConfig {

    static private int environment = 0;
    static private String sectionName = "ggee_kakao";

    public static void setEnvironment(int value){
        environment = value;
    }

    public static String getExecScheme(Context context){
        return "kakao"+getClientId(context)+"://exec";
    }

    public static String getClientId(Context context){
        String ret = "";
        try{
            if(getDevelopment(context, environment).length() != 0)
                ret = readXmlValue(context, environment, "ClientId");
            else
                ret = readEncryptedValue(context, environment, "ClientId");
        }catch(Exception e){
            RuntimeLog.e("error:"+e.toString());
        }
        return ret;
    }

    public static String getSecret(Context context){
        String ret = "";
        try{
            if(getDevelopment(context, environment).length() != 0)
                ret = readXmlValue(context, environment, "Secret");
            else
                ret = readEncryptedValue(context, environment, "Secret");
        }catch(Exception e){
            RuntimeLog.e("error:"+e.toString());
        }
        return ret;
    }

}
