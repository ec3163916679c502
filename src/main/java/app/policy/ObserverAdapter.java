/*
 * Gives RxJava observers empty completion and error handlers, so subclasses implement only onNext.
 */
package app.policy;

import io.reactivex.observers.DisposableObserver;

public abstract class ObserverAdapter<T> extends DisposableObserver<T> {
    @Override
    public void onComplete() {

    }

    @Override
    public void onError(Throwable e) {
    }

}
