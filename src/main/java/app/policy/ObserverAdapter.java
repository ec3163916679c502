package app.policy;

import io.reactivex.observers.b_2;

/**
 * Both terminal callbacks are no-ops, so subclasses only need onNext; errors are swallowed unless
 * overridden.
 */
public abstract class ObserverAdapter<T> extends b_2<T> {
    @Override
    public void onComplete() {

    }

    @Override
    public void onError(Throwable e) {
    }

}
