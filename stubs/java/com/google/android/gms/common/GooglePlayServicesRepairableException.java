/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException (Play services installed but
 * not usable until the user updates or enables them). The stand-in never needs repair.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
