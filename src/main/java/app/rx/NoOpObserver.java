package app.rx;

import io.reactivex.observers.DisposableObserver;

/**
 * Base RxJava observer that ignores completion and errors, so subclasses need to implement only
 * onNext.
 */
public abstract class NoOpObserver<T> extends DisposableObserver<T> {
	@Override
	public void onComplete() {
	}

	@Override
	public void onError(Throwable e) {
	}
}
