package com.norratro.utils;

/**
 * SDKの難読化の対象外とするクラスの目印.
 */
public interface noSdkProguardInterface {
}
