package com.pelvaro.client.module.vd.usb.impl;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.system.OsConstants;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;
import com.pelvaro.client.module.vd.usb.USBDescriptor.CtxUsbDescriptorParser;
import com.pelvaro.client.module.vd.usb.USBDevice.CtxUsbDevice;
import com.pelvaro.client.module.vd.usb.analytics.CtxDeviceDetailForAnalytics;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUrbItem;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUrbReq;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUrbRequestRepo;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUsbUrbRepoItem;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClient;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.logging2.Logger2;

import analytics.AnalyticsTracker;
import analytics.AppIdentifier;

abstract class CtxUsbCommonImpl {
    private static final String TAG = "CtxUsbCommonImpl";
    /**
     * The reapers compare slot 0 of each reaped result against this value. A match skips all
     * completion bookkeeping for that reap, so the outstanding count is not decremented and no
     * response is sent.
     */
    private int USBDEVFS_URB_TYPE_ISO = 0;

    static {
        // The native library loads only when this flag is set. Otherwise every native method below
        // throws UnsatisfiedLinkError on first call.
        if (CtxUsbContext.isShouldLoadNativeLib()) {
            System.loadLibrary("usbredirection-native");
        }
    }

    /**
     * A negative submitValue means the kernel refused the URB, and inputPointer[0] then holds the
     * errno. ENODEV is reported to the server as status 3 and every other errno as -1. Marking the
     * request completed with zero outstanding keeps a later reap from sending a second status for
     * the same handle.
     */
    private void handleUrbSubmissionResponseFromKernel(long submitValue, long[] inputPointer, int deviceID, int urbhandle, CtxUrbItem ctxUrbItem, CtxUrbReq ctxUrbReq, CtxUsbMonitorClient session) {
        if (submitValue < 0) {
            if (inputPointer[0] == OsConstants.ENODEV) {
                session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(deviceID, urbhandle, 3);
            } else {
                session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(deviceID, urbhandle, -1);
            }
            ctxUrbReq.getTransferCompleted().set(true);
            ctxUrbReq.getOutStandingRequests().set(0);
        }

    }

    /**
     * Reaped value layout: 0 is compared with the ISO type, 2 is the URB status, 3 the flags, 4
     * the buffer length, 5 the actual length, 10 the errno, 11 the URB handle, 12 the 1-based item
     * id and 13 the reap return status. Any Throwable is logged and swallowed.
     */
    private void processReapedData(int deviceId, int filedescriptor, CtxUsbUrbRepoItem ctxurbrepoItem, long[] allReapedValues, byte[] reapedData, CtxUsbMonitorClient session) {
        try {

            long endPointAddress = allReapedValues[0];
            long nonUsedField = allReapedValues[1];
            long statusCodeofUrb = allReapedValues[2];
            long actualFlags = allReapedValues[3];
            long bufferlength = allReapedValues[4];
            long actual_length = allReapedValues[5];
            long locaterrorno = allReapedValues[10];
            long urbHandle = allReapedValues[11];
            long urbitemid = allReapedValues[12];
            long reapstatus = allReapedValues[13];
            CtxUrbReq ctxUrbReq = ctxurbrepoItem.getUrbReqByUrbId((int) urbHandle);
            CtxUrbItem ctxUrbItem = null;
            Logger2.info("CtxUsb", "The Reap return status is " + reapstatus);

            Logger2.info("CtxUsb", "URB handle number " + urbHandle + " and Endpoint " + nonUsedField + " Ioctl status is " + statusCodeofUrb + " and localerror no is " + locaterrorno +" and buf length is "+bufferlength+ " and Used length is "+actual_length+ " and transfer is ");


            if (ctxUrbReq != null) {
                ctxUrbItem = ctxUrbReq.getUrbItemForURB((int) urbitemid);

            }
            // Once the device is gone, the reap is dropped without touching request state.
            if (CtxUsbDevice.getDeviceForID(deviceId) == null) {
                return;
            }
            if (ctxUrbReq == null)
                return;

            if (ctxUrbItem == null) {
                return;
            }
            // A nonzero reap status fails the whole request with -1 and purges it, not just this
            // item.
            if (reapstatus == 0) {
                ctxUrbItem.transferSuccess.set(true);
            } else {
                Logger2.info("CtxUsb", "Reap URB failed.");
                if (urbHandle != 0L){
                    ctxUrbItem.transferSuccess.set(true);
                    ctxUrbReq.getTransferCompleted().set(true);
                    session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(ctxUrbReq.getDeviceId(), ctxUrbReq.getUrbHandle(), -1);
                    purgeAndRemoveUrbFromMainList(ctxUrbReq, ctxurbrepoItem); 
                }
                return;

            }


            // A cancelled request answers the server with status 0 only once, guarded by the
            // completed flag, and is then purged whatever the data holds.
            if (ctxUrbReq.getIsUrbTransferReqCancelled().get()) {
                // clear the reap and send the response

                if (!ctxUrbReq.getTransferCompleted().get()) {
                    Logger2.info("CtxUsb", "Urb " + urbHandle + " and urbitem  " + urbitemid + " has been cancelled sending cancel to server");
                    // Urb request has cancelled do not do anything with data
                    ctxUrbReq.getTransferCompleted().set(true);
                    session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(ctxUrbReq.getDeviceId(), ctxUrbReq.getUrbHandle(), 0);
                }
                purgeAndRemoveUrbFromMainList(ctxUrbReq, ctxurbrepoItem);
                return;
            }

            // For IN transfers the reaped bytes replace the item buffer, so the combine step below
            // reads the received data.
            if (ctxUrbReq.getIsInTransfer().get()) {
                ctxUrbItem.itemData = ByteBuffer.wrap(reapedData);
            }

            if (endPointAddress == USBDEVFS_URB_TYPE_ISO) {
                return;
            } else {
                // This decrement happens for every non-ISO reap, before the status is checked. An
                // OUT request reports success only when this reaches zero.
                ctxUrbReq.getOutStandingRequests().decrementAndGet();

                // Status 0 and -2 are both treated as a successful completion of this item.
                if (statusCodeofUrb == 0L || statusCodeofUrb == -2) {
                    if (ctxUrbReq.getIsInTransfer().get()) {
                        // A short read ends the IN transfer early. Only items up to the reaped one
                        // are combined, because item ids are 1-based and index i holds id i+1.
                        // Example: with items 1 to 3, a short read on item 2 joins items 1 and 2
                        // and sends that to the server.
                        if (actual_length < bufferlength) {
                            // this the end of the transfer data
                            ctxUrbReq.getTransferCompleted().set(true);
                            ctxUrbReq.getOutStandingRequests().set(0);
                            // concatinate and send to server
                            byte[] combinedData = new byte[0];
                            synchronized (ctxUrbReq.getCtxUrbItems()) {
                                for (int i = 0; i < ctxUrbReq.getCtxUrbItems().size(); i++) {
                                    combinedData = CtxUsbDescriptorParser.combineBytes(combinedData, ctxUrbReq.getCtxUrbItems().get(i).itemData.array());
                                    if (urbitemid - 1 == i) {
                                        break;
                                    }
                                }
                            }

                            session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbResponseC2H(ctxUrbReq.getDeviceId(), ctxUrbReq.getUrbHandle(), 0, combinedData.length, combinedData);
                            Logger2.info("CtxUsb", "Success sent to server for urb " + ctxUrbReq.getUrbHandle());
                            purgeAndRemoveUrbFromMainList(ctxUrbReq, ctxurbrepoItem);
                        } else if (actual_length > bufferlength) {
                            // Buffer Corruption state occurred
                            //send error to server
                            ctxUrbReq.getOutStandingRequests().set(-1);
                            ctxUrbReq.getTransferCompleted().set(true);
                            session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(deviceId, ctxUrbReq.getUrbHandle(), -1);
                            Logger2.info("CtxUsb", "Buffer corruption happened sending failure status for " + ctxUrbReq.getUrbHandle());
                            purgeAndRemoveUrbFromMainList(ctxUrbReq, ctxurbrepoItem);
                        } else {
                            // Receiving Partial data submit the next item to get the data
                            long nextitem = urbitemid + 1;

                            // IN items are submitted one at a time, each after the previous one
                            // filled completely. Ids are 1-based, so the last valid next id equals
                            // the list size.
                            if (nextitem <= ctxUrbReq.getCtxUrbItems().size()) {
                                Logger2.info("CtxUsb", "Submit the next In Transfer request ");
                                CtxUrbItem ctxUrbItemNxt = ctxUrbReq.getUrbItemForURB((int) nextitem);
                                long[] intrupdatereturnvalues = new long[4];
                                CtxUsbContext.buildAndSubmitUrbForTransferType(ctxUrbReq.getTransferType(), ctxUrbReq.getOrginalEndPoint(), (int) actualFlags, ctxUrbItemNxt.itemData.array(), ctxUrbItemNxt.itemData.array().length, 0, ctxUrbReq.getUrbHandle(), ctxUrbItemNxt.urbItemId, true, filedescriptor, intrupdatereturnvalues);
                                ctxUrbItemNxt.urbPointerAddress = intrupdatereturnvalues[2];
                                long filedescriptornew = intrupdatereturnvalues[3];
                                handleUrbSubmissionResponseFromKernel(filedescriptornew, intrupdatereturnvalues, deviceId, ctxUrbReq.getUrbHandle(), ctxUrbItemNxt, ctxUrbReq, session);
                                // When resubmission fails, the status has already been sent inside
                                // handleUrbSubmissionResponseFromKernel, so only the purge
                                // remains.
                                if (filedescriptornew < 0) {
                                    purgeAndRemoveUrbFromMainList(ctxUrbReq, ctxurbrepoItem);
                                }
                            }

                        }
                        // This is reached when every item filled exactly with no short read. All
                        // items are combined in order and sent once, guarded by the completed
                        // flag.
                        if (ctxUrbReq.getOutStandingRequests().get() == 0) {
                            if (!ctxUrbReq.getTransferCompleted().get()) {
                                ctxUrbReq.getTransferCompleted().set(true);
                                // concatinate and send to server
                                byte[] combinedData = new byte[0];
                                synchronized (ctxUrbReq.getCtxUrbItems()) {
                                    for (int i = 0; i < ctxUrbReq.getCtxUrbItems().size(); i++) {
                                        combinedData = CtxUsbDescriptorParser.combineBytes(combinedData, ctxUrbReq.getCtxUrbItems().get(i).itemData.array());
                                    }
                                }
                                session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbResponseC2H(ctxUrbReq.getDeviceId(), ctxUrbReq.getUrbHandle(), 0, combinedData.length, combinedData);
                                Logger2.info("CtxUsb", "Success sent to server for urb " + ctxUrbReq.getUrbHandle());
                                purgeAndRemoveUrbFromMainList(ctxUrbReq, ctxurbrepoItem);
                            }
                        }

                    } else {
                        // For OUT TRANSFER
                        if (ctxUrbReq.getOutStandingRequests().get() == 0) {
                            if (!ctxUrbReq.getTransferCompleted().get()) {

                                session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(ctxUrbReq.getDeviceId(), ctxUrbReq.getUrbHandle(), 0);
                                ctxUrbReq.getTransferCompleted().set(true);
                                Logger2.info("CtxUsb", "Success sent to server for urb " + ctxUrbReq.getUrbHandle());
                            }
                            purgeAndRemoveUrbFromMainList(ctxUrbReq, ctxurbrepoItem);
                        }
                    }

                } else {

                    // Marking the request completed first keeps any later reap for this handle
                    // from sending a second status.
                    ctxUrbReq.getTransferCompleted().set(true);

                    // The absolute value matches EPIPE whichever sign the native side uses, and it
                    // is reported as stalled (2). Only a negative ENODEV is reported as gone (3).
                    // Anything else is reported as failed (-1).
                    if (Math.abs(statusCodeofUrb) == OsConstants.EPIPE) {
                        session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(ctxUrbReq.getDeviceId(), ctxUrbReq.getUrbHandle(), 2);
                        Logger2.info("CtxUsb", "Urb Reaped with Status other than 0 or -2 for urbhandle " + urbHandle + " for device " + deviceId + " status sent is Stalled");
                    } else if (statusCodeofUrb == -OsConstants.ENODEV) {
                        session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(ctxUrbReq.getDeviceId(), ctxUrbReq.getUrbHandle(), 3);
                        Logger2.info("CtxUsb", "Urb Reaped with Status other than 0 or -2 for urbhandle " + urbHandle + " for device " + deviceId + " status sent is Gone");
                    } else {
                        session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(ctxUrbReq.getDeviceId(), ctxUrbReq.getUrbHandle(), -1);
                        Logger2.info("CtxUsb", "Urb Reaped with Status other than 0 or -2 for urbhandle " + urbHandle + " for device " + deviceId + " status sent is Failed");
                    }
                    purgeAndRemoveUrbFromMainList(ctxUrbReq, ctxurbrepoItem);
                }

            }
        } catch (Throwable th) {
            Logger2.error("CtxUsb", "Exception during Reap Processing for device id " + deviceId);
        }
    }

    /**
     * This frees the native URB memory of every item, passing whether that item never completed.
     * It then clears the list under its lock and drops the request from the device repo. After
     * this the handle can no longer be found, so later reaps for it are ignored.
     */
    private void purgeAndRemoveUrbFromMainList(CtxUrbReq ctxUrbReq, CtxUsbUrbRepoItem ctxUsbUrbRepoItem) {
        synchronized (ctxUrbReq.getCtxUrbItems()) {
            for (CtxUrbItem ctxUrbItem : ctxUrbReq.getCtxUrbItems()) {
                CtxUsbContext.freeMemoryForURB(ctxUrbItem.urbPointerAddress, !ctxUrbItem.transferSuccess.get());
            }
            ctxUrbReq.getCtxUrbItems().clear();
        }
        ctxUsbUrbRepoItem.getUrbReqs().remove(ctxUrbReq);
    }

    /**
     * The reaper loop for one device runs until shouldTerminate is set. Each reap blocks in native
     * code, so setting the flag only takes effect after the current reap returns.
     */
    private void reapURBFor(int deviceId, int filedescriptor, CtxUsbUrbRepoItem ctxUrbRepoItem, CtxUsbMonitorClient session) {
        try {
            while (!ctxUrbRepoItem.getShouldTerminate().get()) {
                Logger2.info("CtxUsb", "Reaping For Device " + deviceId);

                // The native side fills 17 slots. Only the layout described for processReapedData
                // is read here.
                long[] returnfromnative = new long[17];
                byte[] data = CtxUsbContext.reapUrb(filedescriptor, returnfromnative);

                long endPointAddress = returnfromnative[0];
                long nonUsedField = returnfromnative[1];
                long statusCodeofUrb = returnfromnative[2];
                long actualFlags = returnfromnative[3];
                long bufferlength = returnfromnative[4];
                long actual_length = returnfromnative[5];
                long nonUsedSix = returnfromnative[6];
                long nonUsedSeven = returnfromnative[7];
                long nonUsedEight = returnfromnative[8];
                long nonUsedNine = returnfromnative[9];
                long locaterrorno = returnfromnative[10];
                long urbHandle_address = returnfromnative[11];
                long urbitemid = returnfromnative[12];
                long reapreturnstatus = returnfromnative[13];

                // A zero handle means nothing usable was reaped, so the loop polls again.
                if (urbHandle_address == 0) {
                    continue;
                }

                CtxUrbReq ctxUrbReq = ctxUrbRepoItem.getUrbReqByUrbId((int) urbHandle_address);
                CtxUrbItem ctxUrbItem = null;
                Logger2.info("CtxUsb", "The Reap return status is " + reapreturnstatus);

                Logger2.info("CtxUsb", "URB handle number " + urbHandle_address + " and Endpoint " + nonUsedField + " Ioctl status is " + statusCodeofUrb + " and localerror no is " + locaterrorno+ " and buf length is "+bufferlength+ " and Used length is "+actual_length+ " and transfer is ");

                if (ctxUrbReq != null) {
                    ctxUrbItem = ctxUrbReq.getUrbItemForURB((int) urbitemid);

                }
                // A reap for an already purged request or an unknown item is discarded.
                if (ctxUrbReq == null)
                    continue;

                if (ctxUrbItem == null) {
                    continue;
                }

                if (reapreturnstatus == 0) {
                    ctxUrbItem.transferSuccess.set(true);
                } else {
                    Logger2.info("CtxUsb", "Reap URB failed.");
                    if (urbHandle_address != 0L){
                        ctxUrbItem.transferSuccess.set(true);
                        ctxUrbReq.getTransferCompleted().set(true);
                        session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(ctxUrbReq.getDeviceId(), ctxUrbReq.getUrbHandle(), -1);
                        purgeAndRemoveUrbFromMainList(ctxUrbReq, ctxUrbRepoItem);
                    }
                    continue;

                }


                // Unlike processReapedData, this path sends nothing to the server for a cancelled
                // request; it only marks it completed and purges it.
                if (ctxUrbReq.getIsUrbTransferReqCancelled().get()) {
                    if (!ctxUrbReq.getTransferCompleted().get()) {
                        Logger2.info("CtxUsb", "Urb " + urbHandle_address + " and urbitem  " + urbitemid + " has been cancelled sending cancel to server");
                        // Urb request has cancelled do not do anything with data
                        ctxUrbReq.getTransferCompleted().set(true);
                    }
                    purgeAndRemoveUrbFromMainList(ctxUrbReq, ctxUrbRepoItem);
                    continue;
                }

                if (ctxUrbReq.getIsInTransfer().get()) {
                    ctxUrbItem.itemData = ByteBuffer.wrap(data);
                }

            // The loop body mirrors processReapedData, using continue in place of return.
            if (endPointAddress == USBDEVFS_URB_TYPE_ISO){
                continue;
            }else {
                ctxUrbReq.getOutStandingRequests().decrementAndGet();

                if (statusCodeofUrb == 0L || statusCodeofUrb == -2) {
                    if (ctxUrbReq.getIsInTransfer().get()) {
                        if (actual_length < bufferlength) {
                            // this the end of the transfer data
                            ctxUrbReq.getTransferCompleted().set(true);
                            ctxUrbReq.getOutStandingRequests().set(0);
                            // concatinate and send to server
                            byte[] combinedData = new byte[0];
                            synchronized (ctxUrbReq.getCtxUrbItems()) {
                                for (int i = 0; i < ctxUrbReq.getCtxUrbItems().size(); i++) {
                                    combinedData = CtxUsbDescriptorParser.combineBytes(combinedData, ctxUrbReq.getCtxUrbItems().get(i).itemData.array());
                                    if (urbitemid - 1 == i) {
                                        break;
                                    }
                                }
                            }

                            session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbResponseC2H(ctxUrbReq.getDeviceId(), ctxUrbReq.getUrbHandle(), 0, combinedData.length, combinedData);
                            Logger2.info("CtxUsb", "Success sent to server for urb " + ctxUrbReq.getUrbHandle());
                            purgeAndRemoveUrbFromMainList(ctxUrbReq, ctxUrbRepoItem);
                        } else if (actual_length > bufferlength) {
                            // Buffer Corruption state occurred
                            //send error to server
                            ctxUrbReq.getOutStandingRequests().set(-1);
                            ctxUrbReq.getTransferCompleted().set(true);
                            session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(deviceId, ctxUrbReq.getUrbHandle(), -1);
                            Logger2.info("CtxUsb", "Buffer corruption happened sending failure status for " + ctxUrbReq.getUrbHandle());
                            purgeAndRemoveUrbFromMainList(ctxUrbReq, ctxUrbRepoItem);
                        } else {
                            // Receiving Partial data submit the next item to get the data
                            long nextitem = urbitemid + 1;

                            if (nextitem <= ctxUrbReq.getCtxUrbItems().size()) {
                                Logger2.info("CtxUsb", "Submit the next In Transfer request ");
                                CtxUrbItem ctxUrbItemNxt = ctxUrbReq.getUrbItemForURB((int) nextitem);
                                long[] intrupdatereturnvalues = new long[4];
                                CtxUsbContext.buildAndSubmitUrbForTransferType(ctxUrbReq.getTransferType(), ctxUrbReq.getOrginalEndPoint(), (int) actualFlags, ctxUrbItemNxt.itemData.array(), ctxUrbItemNxt.itemData.array().length, 0, ctxUrbReq.getUrbHandle(), ctxUrbItemNxt.urbItemId, true, filedescriptor, intrupdatereturnvalues);
                                ctxUrbItemNxt.urbPointerAddress = intrupdatereturnvalues[2];
                                long filedescriptornew = intrupdatereturnvalues[3];
                                handleUrbSubmissionResponseFromKernel(filedescriptornew, intrupdatereturnvalues, deviceId, ctxUrbReq.getUrbHandle(), ctxUrbItemNxt, ctxUrbReq, session);
                                if (filedescriptornew < 0) {
                                    purgeAndRemoveUrbFromMainList(ctxUrbReq, ctxUrbRepoItem);
                                }
                            }

                        }
                        if (ctxUrbReq.getOutStandingRequests().get() == 0) {
                            if (!ctxUrbReq.getTransferCompleted().get()) {
                                ctxUrbReq.getTransferCompleted().set(true);
                                // concatinate and send to server
                                byte[] combinedData = new byte[0];
                                synchronized (ctxUrbReq.getCtxUrbItems()) {
                                    for (int i = 0; i < ctxUrbReq.getCtxUrbItems().size(); i++) {
                                        combinedData = CtxUsbDescriptorParser.combineBytes(combinedData, ctxUrbReq.getCtxUrbItems().get(i).itemData.array());
                                    }
                                }
                                session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbResponseC2H(ctxUrbReq.getDeviceId(), ctxUrbReq.getUrbHandle(), 0, combinedData.length, combinedData);
                                Logger2.info("CtxUsb", "Success sent to server for urb " + ctxUrbReq.getUrbHandle());
                                purgeAndRemoveUrbFromMainList(ctxUrbReq, ctxUrbRepoItem);
                            }
                        }

                    } else {
                        // For OUT TRANSFER
                        if (ctxUrbReq.getOutStandingRequests().get() == 0) {
                            if (!ctxUrbReq.getTransferCompleted().get()) {

                                session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(ctxUrbReq.getDeviceId(), ctxUrbReq.getUrbHandle(), 0);
                                ctxUrbReq.getTransferCompleted().set(true);
                                Logger2.info("CtxUsb", "Success sent to server for urb " + ctxUrbReq.getUrbHandle());
                            }
                            purgeAndRemoveUrbFromMainList(ctxUrbReq, ctxUrbRepoItem);
                        }
                    }

                } else {

                    ctxUrbReq.getTransferCompleted().set(true);

                    if (Math.abs(statusCodeofUrb) == OsConstants.EPIPE) {
                        session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(ctxUrbReq.getDeviceId(), ctxUrbReq.getUrbHandle(), 2);
                        Logger2.info("CtxUsb", "Urb Reaped with Status other than 0 or -2 for urbhandle " + urbHandle_address + " for device " + deviceId + " status sent is Stalled");
                    } else if (statusCodeofUrb == -OsConstants.ENODEV) {
                        session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(ctxUrbReq.getDeviceId(), ctxUrbReq.getUrbHandle(), 3);
                        Logger2.info("CtxUsb", "Urb Reaped with Status other than 0 or -2 for urbhandle " + urbHandle_address + " for device " + deviceId + " status sent is Gone");
                    } else {
                        session.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(ctxUrbReq.getDeviceId(), ctxUrbReq.getUrbHandle(), -1);
                        Logger2.info("CtxUsb", "Urb Reaped with Status other than 0 or -2 for urbhandle " + urbHandle_address + " for device " + deviceId + " status sent is Failed");
                    }
                    purgeAndRemoveUrbFromMainList(ctxUrbReq, ctxUrbRepoItem);
                }

            }


            }

            Logger2.info("CtxUsb", "Exiting the Reaper thread for Device with Device ID " + deviceId + " and normal termination for device " );
        } catch (Throwable th) {
            Logger2.error("CtxUsb", "Exiting the Reaper thread for Device with Device ID " + deviceId + " with a throwable thrown " + th);
            Logger2.error(TAG, "Error message : " + Logger2.getStackTraceString(th));
        }
    }


    /**
     * This loop reaps and discards results until the device is no longer registered. Nothing is
     * forwarded or freed.
     */
    private void tryReapForDevice(int deviceId, int filedescriptor, CtxUsbUrbRepoItem ctxUrbRepoItem) {
        try {
            while (CtxUsbDevice.getDeviceForID(deviceId) != null) {
                long[] returnfromnative = new long[17];
                CtxUsbContext.reapUrb(filedescriptor, returnfromnative);
                long urbHandle_address = returnfromnative[11];
            }

            Logger2.info("CtxUsb", "Exiting the Reaper thread for Device with Device ID " + deviceId + " and normal termination for device " );
        } catch (Throwable th) {
            Logger2.error("CtxUsb", "Exception in Reaper Thread for Device " + deviceId);
            Logger2.info("CtxUsb", "Exiting the Reaper thread for Device with Device ID " + deviceId + " and abnormal termination for device " );
        }
    }

    public void buildAndSubmitUrbForTransferType(CtxUsbTransferTypes ctxUsbTransferTypes, int endPointAddress, int flags, byte[] buffer, int buflen, int actual_length, int urbHandle, int urbItemId, boolean newFileDEs, int filedescriptor, long[] returnvalues) {
        // Transfer type codes passed to native code: INTERRUPT is 1, BULK is 3 and every other
        // type is 0.
        buildAndSubmitURB(endPointAddress, flags, buffer, buflen, actual_length, urbHandle, urbItemId, newFileDEs, filedescriptor, returnvalues, ctxUsbTransferTypes.equals(CtxUsbTransferTypes.INTERRUPT) ? 1 : ctxUsbTransferTypes.equals(CtxUsbTransferTypes.BULK) ? 3 : 0);
    }

    public long buildUrbForTransferType(CtxUsbTransferTypes ctxUsbTransferTypes, int endPointAddress, int flags, byte[] buffer, int buflen, int actual_length, int urbHandle, int urbItemId, boolean newFileDEs) {
        if (ctxUsbTransferTypes.equals(CtxUsbTransferTypes.INTERRUPT)) {
            return buildInterruptUrb(endPointAddress, flags, buffer, buflen, actual_length, urbHandle, urbItemId, newFileDEs);
        } else if (ctxUsbTransferTypes.equals(CtxUsbTransferTypes.BULK)) {
            return buildBulkUrb(endPointAddress, flags, buffer, buflen, actual_length, urbHandle, urbItemId, newFileDEs);
        }
        // -1 is returned for any type other than INTERRUPT or BULK, and no URB is built.
        return -1L;
    }

    /**
     * This method is used to clean up all urbs when device is removed
     */
    public void cleanUpUrbsOnDeviceRemovalForDeviceId(int deviceId) {
        // This does nothing when the device has no repo entry, so repeated calls are harmless.
        CtxUsbUrbRepoItem ctxUsbUrbRepoItem = CtxUrbRequestRepo.getUrbRequestRepo().get(deviceId);
        if (ctxUsbUrbRepoItem != null) {
            synchronized (ctxUsbUrbRepoItem.getUrbReqs()) {

                for (CtxUrbReq ctxUrbReq : ctxUsbUrbRepoItem.getUrbReqs()) {

                    synchronized (ctxUrbReq.getCtxUrbItems()) {
                        for (CtxUrbItem ctxUrbItem : ctxUrbReq.getCtxUrbItems()) {
                            CtxUsbContext.freeMemoryForURB(ctxUrbItem.urbPointerAddress, !ctxUrbItem.transferSuccess.get());
                        }

                        ctxUrbReq.getCtxUrbItems().clear();
                    }

                }
            }
            // Order matters. Requests are dropped first, then queued work is interrupted, then the
            // reaper is told to stop, and last the entry is removed so new lookups find nothing.
            ctxUsbUrbRepoItem.getUrbReqs().clear();
            ctxUsbUrbRepoItem.getTransferQueueExecutor().shutdownNow();
            ctxUsbUrbRepoItem.getShouldTerminate().set(true);
            CtxUrbRequestRepo.getUrbRequestRepo().remove(Integer.valueOf(deviceId));
        }
    }


    public void initializeUsbReaperForTransfers(int deviceId, CtxUsbMonitorClient session) {
        CtxUsbUrbRepoItem ctxUsbUrbRepoItem = CtxUrbRequestRepo.getUrbRequestRepo().get(deviceId);
        // This expects both the repo entry and the device to exist already. Either missing throws
        // NullPointerException here.
        int filedescriptor = CtxUsbDevice.getDeviceForID(deviceId).getConnection().getFileDescriptor();
        ctxUsbUrbRepoItem.setReaperThreadForTransfer(new Thread(() ->
                reapURBFor(deviceId, filedescriptor, ctxUsbUrbRepoItem, session)
        ));
        // The reaper runs at maximum priority so completions are drained promptly. An uncaught
        // error is only logged.
        ctxUsbUrbRepoItem.getReaperThreadForTransfer().setPriority(Thread.MAX_PRIORITY);
        ctxUsbUrbRepoItem.getReaperThreadForTransfer().setName("ReaperThreadUSB for Device " + deviceId);
        ctxUsbUrbRepoItem.getReaperThreadForTransfer().setUncaughtExceptionHandler((t, e) -> {

            Logger2.error("CtxUsb", " Reaper Thread has an uncaught Exception for Device " + t.getName() + " and Exception is " + e);

        });
        ctxUsbUrbRepoItem.getReaperThreadForTransfer().start();


    }

    public void queueTransfer(CtxUsbTransferTypes transferType, CtxUsbMonitorClient session, int deviceId, int urbTransferHandle, int endPointAddress, int flags, int transferLength, byte[] data, UsbEndpoint usbEndpoint, UsbDeviceConnection connection) {
        CtxUsbUrbRepoItem ctxUsbUrbRepoItem = CtxUrbRequestRepo.getUrbRequestRepo().get(deviceId);
        CtxUrbReq urbTranfereq = new CtxUrbReq();
        urbTranfereq.setDeviceId(deviceId);
        urbTranfereq.setTransferType(transferType);
        // A copy is stored, so later changes to the caller's array do not alter the recorded data.
        urbTranfereq.setOrginalData(data.clone());
        // bit 0 of the transfer flags marks an IN transfer
        urbTranfereq.getIsInTransfer().set((flags & 1) != 0);
        List<byte[]> newarraytogenerate = new ArrayList<>();
        // From API 28 the whole buffer goes in one URB. Below that it is split into 16 KiB pieces.
        // Example: 40000 bytes becomes items of 16384, 16384 and 7232 bytes.
        if (CtxUsbContext.getAndroidPlatformVersion() >= 28) {
            Logger2.info("CtxUsb", "Android Version is Pie or above not splitting the URBs");
            newarraytogenerate.add(data);
        } else {
            Logger2.info("CtxUsb", "Android Version is Pie or below, splitting the URBs");
            newarraytogenerate = CtxUsbContext.divideArray(data, 16 * 1024);
        }
        int urbitemid = 0;
        for (byte[] bytegenerated : newarraytogenerate) {
            CtxUrbItem ctxUrbItem = new CtxUrbItem();
            urbitemid = urbitemid + 1;
            ctxUrbItem.urbItemId = urbitemid;

            // IN items get an empty buffer of the piece size to receive into. OUT items wrap the
            // piece to send.
            if (urbTranfereq.getIsInTransfer().get()) {
                ctxUrbItem.itemData = ByteBuffer.allocate(bytegenerated.length);

            } else {
                ctxUrbItem.itemData = ByteBuffer.wrap(bytegenerated);

            }
            urbTranfereq.getCtxUrbItems().add(ctxUrbItem);
        }

        // A zero transfer length adds one more empty item after any built from data, so a
        // zero-length URB is still submitted and reaped.
        if (transferLength == 0) {
            CtxUrbItem ctxUrbItem = new CtxUrbItem();
            urbitemid = urbitemid + 1;
            ctxUrbItem.urbItemId = urbitemid;

            if (urbTranfereq.getIsInTransfer().get()) {
                ctxUrbItem.itemData = ByteBuffer.allocate(0);

            } else {
                ctxUrbItem.itemData = ByteBuffer.wrap(new byte[0]);

            }
            urbTranfereq.getCtxUrbItems().add(ctxUrbItem);
            Logger2.info("usbjni", "zero URB data Length");
        }

        urbTranfereq.getIsUrbTransferReqCancelled().set(false);
        urbTranfereq.setUrbHandle(urbTransferHandle);
        urbTranfereq.setOrginalEndPoint(endPointAddress);
        urbTranfereq.setOrginalDataLength(transferLength);
        urbTranfereq.setOrginalFlags(flags);
        urbTranfereq.setUsbEndpoint(usbEndpoint);
        // The request is registered before submission so the reaper can find it by handle as soon
        // as the kernel completes it.
        ctxUsbUrbRepoItem.getUrbReqs().add(urbTranfereq);


        // The outstanding count starts at the item count, and each non-ISO reap decrements it.
        urbTranfereq.getOutStandingRequests().set(urbTranfereq.getCtxUrbItems().size());

        boolean shouldContinueSubmitting = true;

        // OUT items are all submitted at once. The first failure stops submission, and the request
        // is purged after its failure status has been sent.
        if (!urbTranfereq.getIsInTransfer().get()) {
            for (CtxUrbItem ctxUrbItemsub : urbTranfereq.getCtxUrbItems()) {
                long[] returnvalues = new long[4];
                CtxUsbContext.buildAndSubmitUrbForTransferType(transferType, urbTranfereq.getOrginalEndPoint(), flags, ctxUrbItemsub.itemData.array(), ctxUrbItemsub.itemData.array().length, ctxUrbItemsub.itemData.array().length, urbTranfereq.getUrbHandle(), ctxUrbItemsub.urbItemId, false, connection.getFileDescriptor(), returnvalues);
                ctxUrbItemsub.urbPointerAddress = returnvalues[2];
                long filedescriptor = returnvalues[3];
                handleUrbSubmissionResponseFromKernel(filedescriptor, returnvalues, deviceId, urbTransferHandle, ctxUrbItemsub, urbTranfereq, session);
                if (filedescriptor < 0) {
                    shouldContinueSubmitting = false;
                    break;
                }
            }
            if (!shouldContinueSubmitting) {
                purgeAndRemoveUrbFromMainList(urbTranfereq, ctxUsbUrbRepoItem);
            }
        }

        // Only the first IN item is submitted here. Later items are chained from the reaper after
        // each full read.
        if (urbTranfereq.getIsInTransfer().get()) {
            CtxUrbItem ctxUrbItemnew = urbTranfereq.getCtxUrbItems().get(0);
            long[] returnvalues = new long[4];
            CtxUsbContext.buildAndSubmitUrbForTransferType(transferType, urbTranfereq.getOrginalEndPoint(), flags, ctxUrbItemnew.itemData.array(), ctxUrbItemnew.itemData.array().length, 0, urbTranfereq.getUrbHandle(), ctxUrbItemnew.urbItemId, true, connection.getFileDescriptor(), returnvalues);
            ctxUrbItemnew.urbPointerAddress = returnvalues[2];
            long filedescriptor = returnvalues[3];
            handleUrbSubmissionResponseFromKernel(filedescriptor, returnvalues, deviceId, urbTransferHandle, ctxUrbItemnew, urbTranfereq, session);
            if (filedescriptor < 0) {
                purgeAndRemoveUrbFromMainList(urbTranfereq, ctxUsbUrbRepoItem);
            }
        }

    }

    public native int claimInterface(int fileDescriptor, int interfaceID);

    public native int controlTransfer(int fileDescriptor, int requestType, int request, int value, int index, int length, byte[] data);

    public native byte[] reapUrb(int fileDescriptor, long[] returnedvalues);

    public native boolean isFileDescriptorChanged(int fileDescriptor);

    public native int releaseInterface(int fileDescriptor, int interfaceID);

    public native int disconnectFromKernel(int fileDescriptor, int interfaceID);

    public native int setConfiguration(int fileDescriptor, int configSelected);

    public native int setAltInterface(int fileDescriptor, int interfaceId, int altsettings);

    public native int clearHalt(int fileDescriptor, int endpointAddress);

    public native int resetDevice(int fileDescriptor);

    public native int resetEndpoint(int fileDescriptor, int endpointAddress);


    public native int discardUrb(int fileDescriptor, long ptr);

    public native long submitUrb(int fileDescriptor, long ptr, int[] bytesReceived);

    private native long buildInterruptUrb(int endpoint, int flags, byte[] byteArray, int bufferLength, int actual_length, int urbTranferhandle, int urbitemid, boolean newFiledes);

    private native long buildBulkUrb(int endpoint, int flags, byte[] byteArray, int bufferLength, int actual_length, int urbTranferhandle, int urbitemid, boolean newFiledes);

    private native void buildAndSubmitURB(int endpoint, int flags, byte[] byteArray, int bufferLength, int actual_length, int urbTranferhandle, int urbitemid, boolean newFiledesused, int filedescriptor, long[] returnvalues, int transferType);

    public native void freeUrb(long ptr);

    public native void freeMemoryBulk(long[] ptr, boolean[] completed, long size);

    public native byte[] getBufferDataFromUrb(long ptr);

    public native void freeMemoryForURB(long ptr, boolean iscompleted);

    public void sendAnalyticsEventForDevices(List<CtxDeviceDetailForAnalytics> deviceDetailsForAnalytics, String eventName) {
        String appIdentifier = AppIdentifier.getIdentifier(CtxUsbContext.getApplicationContext());
        // The label is the device name with spaces turned into underscores, followed by an
        // underscore and the app identifier.
        deviceDetailsForAnalytics.forEach(item -> CtxUsbContext.sendAnalyticsEventForUsbRedirection(eventName, item.getDeviceName().replace(" ", "_")+"_"+ appIdentifier));
    }

    public void sendAnalyticsEventForUsbRedirection(String eventName, String label) {
        AnalyticsTracker.getInstance().trackEvent("Usb_Redirection", eventName, label);
    }

}
