/*
 * Stand-in for the Adobe AIR native-extension API (FlashRuntimeExtensions.jar, shipped with the AIR SDK,
 * not on Maven Central): the extension class the AIR runtime loads, which hands out contexts.
 */
package com.adobe.fre;

public interface FREExtension {

    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
