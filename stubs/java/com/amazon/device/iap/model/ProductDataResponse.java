/*
 * Stand-in for the Amazon In-App Purchasing API v2: the answer to a product data request (the app
 * requests none; it only logs the answer).
 */
package com.amazon.device.iap.model;

public final class ProductDataResponse {
}
