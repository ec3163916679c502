package events;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Process-wide bus keeping one subject per key id, created lazily on first use.
 */
public final class EventBus {
    /**
     * The mapping of {@link EventKey} ids to {@link PublishSubject}.
     */
    private final Map<Integer, PublishSubject> subjects = new HashMap<>();

    /**
     * The instance of this EventBus.
     */
    private static EventBus INSTANCE;

    /**
     * Default constructor.
     */
    private EventBus() {
    }

    /**
     * @return The default instance of the EventBus.
     */
    public static synchronized EventBus getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EventBus();
        }
        return INSTANCE;
    }

    /**
     * @param key     The key for the publisher.
     * @param payload The event payload.
     * @param <E>     The type of the event.
     */
    public <E> void post(EventKey<E> key, E payload) {
        // The subject is created on first post when absent, so events posted before anyone
        // subscribes are created into an empty subject.
        PublishSubject<E> subject = getSubject(key);
        synchronized (subject) {
            subject.onNext(payload);
        }
    }

    /**
     * @param eventKey The key for the publisher.
     * @param <E>      The event type.
     * @return The subject that represents this key.
     */
    public synchronized <E> PublishSubject<E> getSubject(EventKey<E> eventKey) {
        // Keys are looked up by their numeric id, so two keys built separately never share a
        // subject even with the same queue name.
        PublishSubject<E> publisher = (PublishSubject<E>) subjects.get(eventKey.id);
        if (publisher == null) {
            // Sticky keys get a wrapped subject while other keys get a plain one; both are cached
            // under the key id.
            if (eventKey.isSticky()) {
                publisher = (PublishSubject<E>) PublishSubject.<E>create().toSerialized();
            } else {
                publisher = PublishSubject.<E>create();
            }
            subjects.put(eventKey.id, publisher);
        }
        return publisher;
    }

    /**
     * Subscribe to events of the specified key.
     *
     * @param key        The key.
     * @param <E>        The type of the event.
     * @param subscriber The subscriber to add.
     * @return The subscriber that was added.
     */
    public <E> DisposableObserver<E> subscribe(EventKey<E> key,
                                     DisposableObserver<E> subscriber) {
        // Subscribers are attached to the same cached subject that post uses, so they only see
        // events posted after they subscribe.
        return getSubject(key)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(subscriber);
    }

}
