/*
 * Stand-in for the Adobe AIR native-extension API (FlashRuntimeExtensions.jar, shipped with the AIR SDK,
 * not on Maven Central): an ActionScript value passed to and from an FREFunction.
 */
package com.adobe.fre;

public class FREObject {

    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) {
        return new FREObject(Integer.valueOf(value));
    }

    /** Throws ClassCastException when the value is not a String (the runtime's type mismatch). */
    public String getAsString() {
        return (String) value;
    }

    /** Throws ClassCastException when the value is not an int (the runtime's type mismatch). */
    public int getAsInt() {
        return (Integer) value;
    }
}
