package com.pelvaro.hdx.client.gui;

import app.logging2.Logger2;
import eventqueue.EventQueue;
import throttle.Throttler;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The session's event thread: one worker that runs what is handed to it in order, from start
 * until stop. Work handed in before start waits for it; a task that throws is logged and the
 * thread goes on.
 */
class BasicViewportSource implements ViewportSource {
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private Thread worker;

    synchronized void start() {
        if (worker != null) {
            return;
        }
        worker = new Thread(this::loop, "SessionEvents");
        worker.start();
    }

    synchronized void stop() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    private void loop() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Runnable task = queue.take();
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Logger2.error("BasicViewportSource", "Event failed", e);
                }
            }
        } catch (InterruptedException e) {
            // stop() ends the thread; what is still queued is dropped.
        }
    }

    @Override
    public void submit(Runnable task) {
        queue.add(task);
    }

    @Override
    public void log(Runnable event) {
        queue.add(event);
    }

    @Override
    public void enqueue(EventQueue.Task task) {
        queue.add(task::dispatch);
    }

    @Override
    public void post(Throttler.Task task) {
        queue.add(task::run);
    }
}
