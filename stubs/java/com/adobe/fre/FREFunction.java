/*
 * Stand-in for the Adobe AIR native-extension API (FlashRuntimeExtensions.jar, shipped with the AIR SDK,
 * not on Maven Central): a function the ActionScript side calls by name.
 */
package com.adobe.fre;

public interface FREFunction {

    FREObject call(FREContext context, FREObject[] args);
}
