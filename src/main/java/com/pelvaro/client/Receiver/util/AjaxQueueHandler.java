/*
 * Runs queued use-case requests one at a time on a single background worker thread, in the order
 * they were enqueued. Callers add a use case, its request and its callback through enqueue. That
 * call stores them under a lock and signals the worker. The worker takes the oldest element,
 * releases the lock, and passes the element to dispatch. Dispatch drops any element with a null
 * part and otherwise executes the use case with the callback wrapped in a ResponseDispatcher. The
 * single instance, and with it the worker thread, is created on the first getInstance call.
 */
package com.pelvaro.client.Receiver.util;

import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.callback.ResponseCallback;
import app.callback.ResponseDispatcher;

import com.pelvaro.client.Receiver.usecases.QueueElement;
import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * This class is a singleton holding a FIFO queue of use case requests, executed on a worker thread.
 */

public class AjaxQueueHandler<T extends UseCase.UseCaseRequest, U extends UseCase.UseCaseResponse, V extends ResponseCallback> {

    private final Lock           lock     = new ReentrantLock();  // Guards the queue.
    private final Condition      notEmpty = lock.newCondition();  // Condition that should be signalled when list is not empty

    private final LinkedList<QueueElement<T, U, V>> queue = new LinkedList<>();

    public static AjaxQueueHandler getInstance() {return InstanceHolder.INSTANCE;}

    /**
     * Guarded by both the instance monitor and the lock. signal wakes the waiting worker so it can
     * take this element.
     */
    public synchronized void enqueue(UseCase<T, U> usecase, T request, V callback) {
        try {
            lock.lock();
            queue.add(new QueueElement<T, U, V>(usecase, request, callback));
            notEmpty.signal();
       } finally {
           lock.unlock();
       }
    }

    public class QueueWorker extends Thread {

        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            // The loop has no exit condition, so the worker keeps polling for as long as the
            // thread lives.
            while (true) {
                QueueElement element = null;
                try {
                    lock.lock();
                    // poll returns null on an empty queue, so the worker waits. The loop re-checks
                    // after each wakeup. If the wait is interrupted, element stays null and the
                    // loop starts over.
                    while((element = queue.poll()) == null)
                        notEmpty.await();
                } catch(InterruptedException _e) { /*Do nothing*/
                } finally { lock.unlock(); }
                // Dispatch runs after the lock is released, so enqueue is not blocked while a use
                // case executes. Catching RuntimeException keeps the worker thread alive after a
                // failing use case.
                try {
                    if (null != element) dispatch(element.getUseCase(), element.getRequest(), element.getCallback());
                } catch (RuntimeException _e) {
                    AppLog.info("AjaxQueueHandler", "Usecase failed while running: " + _e);
                }
            }
        }
    }

    /**
     * Starting the worker here ties exactly one worker thread to each instance.
     */
    private AjaxQueueHandler() {
        new QueueWorker().start();
    }

    /**
     * INSTANCE is built when this holder class is first initialized, which happens on the first
     * getInstance call.
     */
    private static class InstanceHolder {
        static final AjaxQueueHandler INSTANCE = new AjaxQueueHandler();
    }

    /**
     * Checks the use case, then the request, then the callback. The first null one is logged and
     * the element is dropped without executing anything.
     */
    private void dispatch(UseCase<UseCase.UseCaseRequest, U> usecase, UseCase.UseCaseRequest request, ResponseCallback callback) {
        if (null == usecase) {
            AppLog.info("AjaxQueueHandler", "Usecase is Null for an execute");
            return;
        } else if (null == request) {
            AppLog.info("AjaxQueueHandler", "request is Null for Usecase:"+ usecase.toString());
            return;
        }else if (null == callback) {
            AppLog.info("AjaxQueueHandler", "callback is Null for Usecase:"+ usecase.toString()+"for request:"+request.toString());
            return;
        }

        usecase.execute(request, new ResponseDispatcher<>(callback));
    }
}
