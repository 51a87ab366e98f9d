package com.norratro.c2dm;

import android.content.Context;

/**
 * C2DMの登録処理が可能かどうかを判定するクラスの基底
 */
public abstract class C2dmRegisterChecker {

    public abstract boolean isCheckRegister(Context context);
}
