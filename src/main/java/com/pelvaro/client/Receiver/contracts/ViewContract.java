/*
 * An empty abstract class that declares no members, so it contributes only its type.
 */
package com.pelvaro.client.Receiver.contracts;

public abstract class ViewContract {
}
