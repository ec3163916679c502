/*
 * Groups the URB requests of one repository entry together with a single-thread executor for
 * transfer work, a reaper thread reference and a shared terminate flag. Callers look up a request
 * by its handle through getUrbReqByUrbId.
 */
package com.pelvaro.client.module.vd.usb.impl.transfers.urb;

import com.pelvaro.client.module.vd.usb.thread.CtxUsbThreadFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

//These which will be stored inside the hash table
public class CtxUsbUrbRepoItem {
    private List<CtxUrbReq> urbReqs= Collections.synchronizedList(new ArrayList<CtxUrbReq>());

    /**
     * The executor is built when the item is constructed. With a pool of one thread, submitted
     * transfer tasks run one after another in the order they were submitted.
     */
    private ExecutorService transferQueueExecutor = Executors.newFixedThreadPool(1, new CtxUsbThreadFactory());
    private Thread reaperThreadForTransfer;
    private AtomicBoolean shouldTerminate = new AtomicBoolean(false);

    public Thread getReaperThreadForTransfer() {
        return reaperThreadForTransfer;
    }

    public AtomicBoolean getShouldTerminate() {
        return shouldTerminate;
    }

    public ExecutorService getTransferQueueExecutor() {
        return transferQueueExecutor;
    }


    /**
     * Holds the list lock while it scans. It returns the first request whose handle equals urbId,
     * or null if none matches.
     */
    public CtxUrbReq getUrbReqByUrbId(int urbId)
    {
        synchronized (urbReqs)
        {
            Iterator<CtxUrbReq> iterator =urbReqs.iterator();
            while(iterator.hasNext())
            {
                final CtxUrbReq ctxUrbReq = iterator.next();
                if(ctxUrbReq.getUrbHandle() == urbId)
                {
                    return ctxUrbReq;
                }
            }
        }
        return null;
    }

    public List<CtxUrbReq> getUrbReqs() {
        return urbReqs;
    }


    public void setReaperThreadForTransfer(Thread reaperThreadForTransfer) {
        this.reaperThreadForTransfer = reaperThreadForTransfer;
    }
}
