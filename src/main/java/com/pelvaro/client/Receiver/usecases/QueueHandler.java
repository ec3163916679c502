/*
 * Runs use cases one at a time, in submission order, on top of a Handler bound to the main looper.
 * submit posts a QUEUE message. handleMessage then adds the element to pending and sends an EXEC
 * message if no task is running. processNext starts at most one pending task through the workflow
 * executor and wraps its callback, so completion clears running and schedules the next EXEC. The
 * running flag and pending queue are shared across threads and guarded by a fair one-permit
 * semaphore inside synchronized methods.
 */
package com.pelvaro.client.Receiver.usecases;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.callback.ResponseCallback;
import app.callback.ResponseDispatcher;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.util.AppLog;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

public class QueueHandler<T extends UseCase.UseCaseRequest, U extends UseCase.UseCaseResponse, V extends ResponseCallback> extends Handler {
    private enum MessageType {
        EXEC,
        QUEUE
    }

    /**
     * Makes the queue advance after either outcome: the caller's method runs first, then
     * onTaskFinished.
     */
    private final class CallbackWrapper implements UseCase.UseCaseCallback<U> {
        private final UseCase.UseCaseCallback<U> callback;

        CallbackWrapper(UseCase.UseCaseCallback<U> callback) {
            this.callback = callback;
        }

        @Override
        public synchronized void onError(U response) {
            callback.onError(response);

            onTaskFinished();
        }

        @Override
        public synchronized void onSuccess(U response) {
            callback.onSuccess(response);

            onTaskFinished();
        }
    }

    /**
     * Holder class: the singleton, with its main-looper Handler and executor lookup, is created on
     * the first getInstance call.
     */
    private static class InstanceHolder {
        static final QueueHandler instance = new QueueHandler<>();
    }

    /**
     * True from the moment processNext starts a task until its callback finishes; while it is
     * true, EXEC messages start nothing.
     */
    private final AtomicReference<Boolean> running;
    private final Semaphore lock;
    private final Queue<QueueElement<T, U, V>> pending;
    private final UseCaseHandler executor;

    private synchronized void processNext() {
        try {
            lock.acquire();

            // An EXEC sent by an earlier enqueue finds a task running; its end sends the next EXEC.
            final QueueElement<T, U, V> queueElement = running.get() ? null : pending.poll();
            if (queueElement != null) {
                // The caller's callback is wrapped twice, first in ResponseDispatcher and then in
                // CallbackWrapper, which calls onTaskFinished after it returns.
                executor.execute(
                        queueElement.getUseCase(),
                        queueElement.getRequest(),
                        new CallbackWrapper(new ResponseDispatcher<>(queueElement.getCallback())));

                running.set(true);
            }
        } catch (InterruptedException e) {
            AppLog.error("QueueHandler", AppLog.getStackTrace(e));
        } finally {
            lock.release();
        }
    }

    public static QueueHandler getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Runs on the main looper when a QUEUE message arrives. Holding the lock across
     * scheduleExecution keeps onTaskFinished from changing running between the check and the EXEC
     * send.
     */
    private synchronized void enqueue(QueueElement queueElement) {
        try {
            lock.acquire();
            pending.add(queueElement);
            AppLog.info("QueueHandler", "Element Added to Queue" + queueElement.toString());
            scheduleExecution();
        } catch (InterruptedException e) {
            AppLog.error("QueueHandler", AppLog.getStackTrace(e));
        } finally {
            lock.release();
        }
    }

    private synchronized void scheduleExecution() {
        if (!running.get()) {
            AppLog.info("QueueHandler", "Sendig Exec Msg");
            // The message's what is the enum ordinal, which handleMessage maps back through
            // MessageType.values().
            sendEmptyMessage(MessageType.EXEC.ordinal());
        }
    }

    private synchronized void onTaskFinished() {
        try {
            lock.acquire();
            // Clearing running before scheduling is what lets the next EXEC start a pending task.
            running.set(false);
            scheduleExecution();
        } catch (InterruptedException e) {
            AppLog.error("QueueHandler", AppLog.getStackTrace(e));
        } finally {
            lock.release();
        }
    }
    
    /**
     * Drops only tasks that have not started; a running task is left alone. QUEUE messages already
     * posted but not yet handled are still enqueued after this returns.
     */
    public synchronized void clear() {
        try {
            lock.acquire();
            while (pending.poll() != null);
        } catch (InterruptedException e) {
            AppLog.error("QueueHandler", AppLog.getStackTrace(e));
        } finally {
            lock.release();
        }
    }

    /**
     * Callable from any thread; the element reaches pending only later, when the main looper
     * delivers the QUEUE message.
     */
    public synchronized void submit(UseCase<T, U> useCase, T request, V callback) {
        Message message = Message.obtain(this, MessageType.QUEUE.ordinal(), new QueueElement<>(useCase, request, callback));

        sendMessage(message);
        AppLog.info("QueueHandler", "Message sent"+message.toString());
    }

    @Override
    public void handleMessage(Message message) {
        // A what value outside the enum's ordinals would throw ArrayIndexOutOfBoundsException
        // here.
        final MessageType type = MessageType.values()[message.what];

        switch (type) {
            case QUEUE:
                enqueue((QueueElement) message.obj);
                break;
            case EXEC:
                processNext();
                break;
        }
    }

    private QueueHandler() {
        super(Looper.getMainLooper());

        this.running = new AtomicReference<>(false);
        // One permit with fairness, so waiting threads acquire it in arrival order.
        this.lock = new Semaphore(1, true);
        this.pending = new ConcurrentLinkedQueue<>();
        this.executor = ServiceLocator.getWorkflow();
    }
}
