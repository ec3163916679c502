/*
 * Parses raw Rmep strings on a dedicated looper thread and passes each parsed message to a list of
 * registered handlers. onLooperPrepared builds the Handler only once the thread's looper exists.
 * The thread must therefore be started and its looper prepared before processRmepMessage is
 * called, or that method throws. Registering, unregistering and dispatching all lock mStateSync,
 * so a handler list changed from another thread is never walked mid-change.
 */
package com.pelvaro.hdxrtme.videomixingoverlayclient;

import android.os.Handler;
import android.os.HandlerThread;

import com.pelvaro.rtme.RmepMessage;
import com.pelvaro.rtme.RmepParser;

import java.util.ArrayList;
import java.util.List;

public class RmepHandlerThread extends HandlerThread {
    final private static String TAG = RmepHandlerThread.class.getSimpleName();

    /**
     * Written on the looper thread in onLooperPrepared and read by callers of processRmepMessage
     * on other threads, hence volatile.
     */
    private volatile Handler mHandler;
    private List<IRmepMessageHandler> mMessageHandlers;
    private RmepParser mRmepParser;
    private Object mStateSync = new Object();


    public RmepHandlerThread(String name) {
        super(name);
        mMessageHandlers = new ArrayList<>();
    }

    public void addMessageHandler(IRmepMessageHandler handler) {
        synchronized (mStateSync) {
            // Duplicates are ignored, so a handler added twice still receives each message only
            // once.
            if (!mMessageHandlers.contains(handler)) {
                mMessageHandlers.add(handler);
            }
        }
    }

    @Override
    protected void onLooperPrepared() {
        mHandler = new Handler(getLooper());
    }

    public void processRmepMessage(final String rmepData) {
        if (mHandler == null) {
            throw new RuntimeException("ThreadHandler is null!");
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // Created lazily and only touched inside posted runnables, so the parser is used
                // on the looper thread alone.
                if (mRmepParser == null) {
                    mRmepParser = new RmepParser();
                }

                mRmepParser.parseMessage(rmepData, new RmepParser.ParserDelegate() {
                    @Override
                    public void onRmepMessageParsed(RmepMessage message) {
                        // Dispatch the parsed message to every registered handler.
                        synchronized (mStateSync) {
                            for (IRmepMessageHandler handler : mMessageHandlers) {
                                // An exception from one handler is caught and printed so the
                                // remaining handlers still receive the same message.
                                try {
                                    handler.handleMessage(message);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    public void removeMessageHandler(IRmepMessageHandler handler) {
        synchronized (mStateSync) {
            mMessageHandlers.remove(handler);
        }
    }
}
