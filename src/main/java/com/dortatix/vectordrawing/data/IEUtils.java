/*
 * Declares a public class with no fields or methods.
 */
package com.dortatix.vectordrawing.data;

public class IEUtils {
}
