/*
 * Stand-in for the Amazon In-App Purchasing API v2: whether the app delivered a purchase.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
