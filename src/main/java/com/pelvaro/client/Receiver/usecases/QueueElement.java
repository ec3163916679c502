/*
 * Holds a use case, its request and the callback for its result together, in final fields, so they
 * can be kept until the use case is run.
 */
package com.pelvaro.client.Receiver.usecases;

import app.callback.ResponseCallback;

/**
 * Immutable holder for UseCase pending execution.
 */
public class QueueElement<T extends UseCase.UseCaseRequest, U extends UseCase.UseCaseResponse, V extends ResponseCallback> {
    private final UseCase<T, U> mUseCase;
    private final T mRequest;
    private final V mCallback;

    public QueueElement(final UseCase<T, U> useCase, final T request, final V callback) {
        mUseCase = useCase;
        mRequest = request;
        mCallback = callback;
    }

    public V getCallback() {
        return mCallback;
    }

    public T getRequest() {
        return mRequest;
    }

    public UseCase<T, U> getUseCase() {
        return mUseCase;
    }

    @Override
    public String toString() {
        // Depends on the toString of each held object; null members print as "null".
        return "QueueElement{" +
                "mUseCase=" + mUseCase +
                ", mRequest=" + mRequest +
                ", mCallback=" + mCallback +
                '}';
    }
}
