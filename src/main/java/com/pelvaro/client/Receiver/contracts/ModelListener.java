/*
 * A generic callback that receives a model whose type extends ModelContract.
 */
package com.pelvaro.client.Receiver.contracts;

public interface ModelListener<S extends ModelContract> {
    void onModelChanged(S model);
}
