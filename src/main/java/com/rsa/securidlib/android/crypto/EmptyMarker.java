/*
 * Declares a public class with no fields or methods.
 */
package com.rsa.securidlib.android.crypto;

public class EmptyMarker {
}
