/*
 * An empty abstract base class that serves as the upper bound of ModelListener's type parameter.
 */
package com.pelvaro.client.Receiver.contracts;

public abstract class ModelContract {
}
