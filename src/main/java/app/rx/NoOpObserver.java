package app.rx;

import io.reactivex.observers.b_2;

/**
 * Observer base that ignores completion and errors, so subclasses only need to handle items.
 */
public abstract class NoOpObserver<T> extends b_2<T> {
	@Override
	public void onComplete() {
	}

	@Override
	public void onError(Throwable e) {
	}
}
