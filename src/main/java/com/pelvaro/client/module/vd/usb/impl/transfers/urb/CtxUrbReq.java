/*
 * Holds the state of one URB request: its handle, device id, the original endpoint, flags, data
 * and length, the transfer type, the target UsbEndpoint, and the list of CtxUrbItem pieces that
 * belong to it. Progress is tracked through shared atomic objects: a cancel flag, an in-transfer
 * flag, a count of outstanding requests and a completion flag. The getters return these atomic
 * objects themselves, so every caller reads and updates the same instances. getUrbItemForURB finds
 * a piece by its id.
 */
package com.pelvaro.client.module.vd.usb.impl.transfers.urb;

import android.hardware.usb.UsbEndpoint;

import com.pelvaro.client.module.vd.usb.impl.CtxUsbTransferTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CtxUrbReq {

    private volatile int urbHandle;

    private volatile int deviceId;

    private volatile int orginalEndPoint;

    private volatile int orginalFlags;

    private volatile byte[] orginalData;

    private volatile int orginalDataLength;

    private volatile CtxUsbTransferTypes transferType;

    /**
     * The synchronized wrapper locks each single call such as add or remove. A scan over the items
     * still has to hold the list's own monitor, as getUrbItemForURB does.
     */
    private List<CtxUrbItem> ctxUrbItems = Collections.synchronizedList(new ArrayList<CtxUrbItem>());

    private volatile AtomicBoolean isUrbTransferReqCancelled = new AtomicBoolean(false);

    private volatile AtomicBoolean isInTransfer = new AtomicBoolean(false);

    /**
     * The getter returns this AtomicInteger itself rather than its value, so callers increment and
     * decrement the one shared counter in place.
     */
    private volatile AtomicInteger outStandingRequests = new AtomicInteger(0);

    private volatile AtomicBoolean transferCompleted = new AtomicBoolean(false);

    private volatile UsbEndpoint usbEndpoint;



    //getters



    public List<CtxUrbItem> getCtxUrbItems() {
        return ctxUrbItems;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public AtomicBoolean getIsInTransfer() {
        return isInTransfer;
    }

    public AtomicBoolean getIsUrbTransferReqCancelled() {
        return isUrbTransferReqCancelled;
    }

    public int getOrginalEndPoint() {
        return orginalEndPoint;
    }

    public AtomicInteger getOutStandingRequests() {
        return outStandingRequests;
    }

    public AtomicBoolean getTransferCompleted() {
        return transferCompleted;
    }

    public CtxUsbTransferTypes getTransferType() {
        return transferType;
    }

    public int getUrbHandle() {
        return urbHandle;
    }
    //setters

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setOrginalData(byte[] orginalData) {
        this.orginalData = orginalData;
    }

    public void setOrginalDataLength(int orginalDataLength) {
        this.orginalDataLength = orginalDataLength;
    }

    public void setOrginalEndPoint(int orginalEndPoint) {
        this.orginalEndPoint = orginalEndPoint;
    }

    public void setOrginalFlags(int orginalFlags) {
        this.orginalFlags = orginalFlags;
    }

    public void setTransferType(CtxUsbTransferTypes transferType) {
        this.transferType = transferType;
    }

    public void setUrbHandle(int urbHandle) {
        this.urbHandle = urbHandle;
    }

    /**
     * Scans in list order and returns the first item whose urbItemId equals urbId, so if two items
     * share an id the earlier one wins. Returns null when nothing matches or the list is empty.
     */
    public CtxUrbItem getUrbItemForURB(int urbId)
    {
        /*
         * iterating a synchronized list requires holding its lock.
         */

        synchronized (ctxUrbItems) {
            Iterator<CtxUrbItem> iterateURBRepository = ctxUrbItems.iterator();

            while(iterateURBRepository.hasNext()) {
                final CtxUrbItem ctxUrbItem = iterateURBRepository.next();
                if (ctxUrbItem.urbItemId == urbId) {
                    return ctxUrbItem;
                }
            }
        }
        return null;
    }


    public void setUsbEndpoint(UsbEndpoint usbEndpoint) {
        this.usbEndpoint = usbEndpoint;
    }

}
