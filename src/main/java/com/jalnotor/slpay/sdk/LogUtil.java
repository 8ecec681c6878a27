/*
 * Declares an empty public class that has no fields or methods.
 */
package com.jalnotor.slpay.sdk;

public class LogUtil {
}
