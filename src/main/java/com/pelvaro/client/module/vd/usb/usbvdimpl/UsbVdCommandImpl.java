/*
 * Carries out USB commands received from the server for redirected devices, one static method per
 * command. Most handlers first look the device up by id and, if it is absent, tell the server the
 * device is gone. They then act on the device's connection, either through CtxUsbContext helpers
 * that take its file descriptor or through UsbDeviceConnection directly. Several handlers report
 * the URB result through the virtual driver: processCmdUrbStatusC2H carries 0 for success or -1
 * for failure, and processCmdUrbResponseC2H carries returned data. Bulk and interrupt requests are
 * only queued on CtxUsbContext, so their completion is reported elsewhere. Cancellation works on
 * the request entries kept in CtxUrbRequestRepo.
 */
package com.pelvaro.client.module.vd.usb.usbvdimpl;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;
import com.pelvaro.client.module.vd.usb.USBDescriptor.CtxUsbConfigDescriptor;
import com.pelvaro.client.module.vd.usb.USBDescriptor.CtxUsbDescriptorParser;
import com.pelvaro.client.module.vd.usb.USBDescriptor.CtxUsbInterfaceDescriptor;
import com.pelvaro.client.module.vd.usb.USBDevice.CtxUsbDevice;
import com.pelvaro.client.module.vd.usb.impl.CtxUsbTransferTypes;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUrbReq;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUrbRequestRepo;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUsbUrbRepoItem;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClient;
import com.pelvaro.client.module.wd.VirtualStream;

import app.logging2.Logger2;

public class UsbVdCommandImpl {

    private static final String TAG = "UsbVdCommandImpl";

    /**
     * Shared by both control-transfer paths in this class, so a device that does not answer within
     * 200 ms counts as a failed transfer.
     */
    private static final int USB_CONTROL_TRANSFER_TIMEOUT_MS = 200;

    /**
     * Returns the filled buffer, or null after a negative result or an exception. The caller gets
     * the array back but not the number of bytes actually transferred.
     */
    public static byte[] controlTransfer(
                                  UsbDeviceConnection usbDeviceConnection,
                                  int requestType,
                                  int request,
                                  int value,
                                  int index,
                                  int length,
                                  byte[] buffer)
    {
        // When a buffer is supplied, the same array is filled and returned; no copy is made.
        byte[] returnBuffer = buffer;
        if(returnBuffer == null){
            //if buffer is null, need to pass a non-null buffer to allocate maximum space required
            returnBuffer = new byte[256];
        }

        try{
            // The transfer's return value is the byte count or a negative error. On failure, or
            // when the transfer cannot be made, null is returned instead of the buffer.
            int transferred = usbDeviceConnection.controlTransfer(requestType,
                                                request,
                                                value,
                                                index,
                                                returnBuffer,
                                                length,
                                                USB_CONTROL_TRANSFER_TIMEOUT_MS);
            if(transferred < 0){
                Logger2.error(TAG, "Control transfer failed with result " + transferred);
                return null;
            }
        }
        catch(Exception e){
            // A null connection throws inside the try block, so it is reported as null just like a
            // failed transfer.
            Logger2.error(TAG, "Cannot communicate with USB device", e);
            return null;
        }
        return returnBuffer;
    }


    /*
        CTX USB Command Implementation
     */


    public static void performSelectConfiguration(int devId,
                                             int urbId,
                                             int confNum,
                                             CtxUsbMonitorClient clientMon) {
        Logger2.info("CtxUsb","performSelectConfiguration  CALLED");

        // Success is sent to the server only when setConfiguration returns exactly 0; the
        // request's other paths end with -1 or a device-gone notice.
        CtxUsbDevice ctxUsbDevice = CtxUsbDevice.getDeviceForID(devId);
        if (ctxUsbDevice == null) {
            //device not present
            Logger2.warn("CtxUsb","performSelectConfiguration device not found sending device gone.");
            clientMon.notifyUsbDeviceGoneToServer(devId);
            return;
        }
        CtxUsbDescriptorParser descriptorParser = ctxUsbDevice.getDescriptors();
        CtxUsbConfigDescriptor configDescriptor;
        CtxUsbInterfaceDescriptor ifaceDescriptor;


        // Before switching, every interface of every parsed configuration is released and detached
        // from its kernel driver. For example, a device with two configurations of 3 and 1
        // interfaces gets 4 release/disconnect pairs. Return codes are only logged, so a failure
        // here does not stop the switch.
        int numConfs = descriptorParser.getDeviceDescriptor().getConfigDescriptors().size();
        for(int i = 0;i < numConfs;i++) {
            configDescriptor = descriptorParser.getDeviceDescriptor().getConfigDescriptors().get(i);
            int numIfaces = configDescriptor.getInterfaceDescriptors().size();
            for(int j = 0;j < numIfaces;j++) {
                ifaceDescriptor = configDescriptor.getInterfaceDescriptors().get(j);
                // Interface numbers can repeat across configurations, in which case the same
                // interface number is released and detached more than once.
                int releaseInterfaceRC = CtxUsbContext.releaseInterface(ctxUsbDevice.getConnection().getFileDescriptor(), ifaceDescriptor.getInterfaceNumber());
                Logger2.info("CtxUsb","performSelectConfiguration: releaseInterfaceRC is: " + releaseInterfaceRC);

                int disconnectFromKernelInterfaceRC = CtxUsbContext.disconnectFromKernel(ctxUsbDevice.getConnection().getFileDescriptor(), ifaceDescriptor.getInterfaceNumber());
                Logger2.info("CtxUsb","performSelectConfiguration: disconnectFromKernelInterfaceRC is: " + disconnectFromKernelInterfaceRC);

            }
        }

        int res = CtxUsbContext.setConfiguration(ctxUsbDevice.getConnection().getFileDescriptor(), confNum);

        Logger2.info("CtxUsb","performSelectConfiguration: res is: " + res);
        // The result maps to a status as follows: negative sends -1, 0 sends 0, and any positive
        // value also sends -1.
        if(res < 0){
            //Error
            clientMon.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(devId, urbId, -1);
        }
        else if(res == 0){
            clientMon.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(devId, urbId, 0);
        }
        else{

            clientMon.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(devId, urbId, -1);
        }

    }

    public static void performSelectInterface(int devId,
                                         int urbId,
                                         int ifnum,
                                         int alt,
                                         CtxUsbMonitorClient clientMon) {
        Logger2.info("CtxUsb","performSelectInterface called");

        CtxUsbDevice ctxUsbDevice = CtxUsbDevice.getDeviceForID(devId);
        if (ctxUsbDevice == null) {
            //device not present
            Logger2.info("CtxUsb","performSelectInterface called but device null sending device gone.");
            clientMon.notifyUsbDeviceGoneToServer(devId);
            return;
        }
        // The claim's return code is ignored, so only the alternate-setting result decides the
        // status sent back.
        CtxUsbContext.claimInterface(ctxUsbDevice.getConnection().getFileDescriptor(),
                ifnum);

        int res = CtxUsbContext.setAltInterface(ctxUsbDevice.getConnection().getFileDescriptor(),
                                                ifnum,
                                                alt);
        // Only an exact 0 counts as success; any other value, negative or positive, is reported to
        // the server as -1.
        if(res == 0){
            //Send response without data
            clientMon.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(devId, urbId, 0);
        }
        else {
            clientMon.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(devId, urbId, -1);
        }
    }

    public static void performClearHaltAndResetEndPoint(int devId,
                                                   int iface,
                                                   CtxUsbMonitorClient clientMon) {
        Logger2.info("CtxUsb", "performClearHaltAndResetEndPoint: CALLED");
        CtxUsbDevice ctxUsbDevice = CtxUsbDevice.getDeviceForID(devId);
        if (ctxUsbDevice == null) {
            //device not present
            clientMon.notifyUsbDeviceGoneToServer(devId);
            return;
        }

        // Masking undoes sign extension of a byte-sized value. For example, -127 (0x81) becomes
        // 129, which is the value used both for the descriptor lookup and for clearHalt below.
        int unsignedIface = iface & 0xFF;

        CtxUsbDescriptorParser descriptorParser = ctxUsbDevice.getDescriptors();
        CtxUsbInterfaceDescriptor ifaceDescriptor = descriptorParser.getInterfaceDescriptor(unsignedIface);
        // No status is sent to the server anywhere in this method except the device-gone notice,
        // so a missing descriptor is only logged.
        if (ifaceDescriptor == null) {
            Logger2.warn("CtxUsb", "performClearHaltAndResetEndPoint: no interface descriptor for " + unsignedIface);
            return;
        }

        Logger2.info("CtxUsb", "performClearHaltAndResetEndPoint: Claiming Interface: " + ifaceDescriptor.getInterfaceNumber());
        // The interface is claimed before the halt is cleared; the claim's return code is only
        // logged.
        int rc = CtxUsbContext.claimInterface(ctxUsbDevice.getConnection().getFileDescriptor(), ifaceDescriptor.getInterfaceNumber());
        Logger2.info("CtxUsb", "performClearHaltAndResetEndPoint: Interface Claimed: " + ifaceDescriptor.getInterfaceNumber() + " RC is: " + rc);
        int res = CtxUsbContext.clearHalt(ctxUsbDevice.getConnection().getFileDescriptor(), unsignedIface);
        Logger2.info("CtxUsb","performClearHaltAndResetEndPoint: RC is: " + res);

        // A failed clear is only logged; the server gets no reply either way.
        if(res<0){
            Logger2.warn("CtxUsb","res is less than zero performClearHaltAndResetEndPoint ");
        }
    }

    public static void performEndpointReset(int devId,
                                       int iface,
                                       CtxUsbMonitorClient clientMon) {
        Logger2.info("CtxUsb", "performEndpointReset: called");
        CtxUsbDevice ctxUsbDevice = CtxUsbDevice.getDeviceForID(devId);
        if (ctxUsbDevice == null) {
            //device not present
            clientMon.notifyUsbDeviceGoneToServer(devId);
            return;
        }

        // Same masking as in performClearHaltAndResetEndPoint: -127 becomes 129 and is used for
        // both the lookup and resetEndpoint.
        int unsignedIface = iface & 0xFF;

        CtxUsbDescriptorParser descriptorParser = ctxUsbDevice.getDescriptors();
        CtxUsbInterfaceDescriptor ifaceDescriptor = descriptorParser.getInterfaceDescriptor(unsignedIface);
        // As with clearing a halt, this method never reports a status to the server, so a missing
        // descriptor is only logged.
        if (ifaceDescriptor == null) {
            Logger2.warn("CtxUsb", "performEndpointReset: no interface descriptor for " + unsignedIface);
            return;
        }

        Logger2.info("CtxUsb", "performEndpointReset: Claiming Interface: " + ifaceDescriptor.getInterfaceNumber());
        int rc = CtxUsbContext.claimInterface(ctxUsbDevice.getConnection().getFileDescriptor(), ifaceDescriptor.getInterfaceNumber());
        Logger2.info("CtxUsb", "performEndpointReset: Interface Claimed: " + ifaceDescriptor.getInterfaceNumber() + " RC is: " + rc);
        int res = CtxUsbContext.resetEndpoint(ctxUsbDevice.getConnection().getFileDescriptor(), unsignedIface);
        Logger2.info("CtxUsb","performEndpointReset: RC is: " + res);

        // A failed reset is only logged and not reported to the server.
        if(res<0){
            Logger2.warn("CtxUsb","res is less than zero performEndpointReset ");
        }
    }

    public static void requestGetString(int devId,
                                  int urbId,
                                  int strDescNum, int langId) {
        Logger2.debug(TAG, "requestGetString: CALLED");
        CtxUsbDevice ctxUsbDevice = CtxUsbDevice.getDeviceForID(devId);
        if(ctxUsbDevice == null){
            Logger2.warn(TAG, "requestGetString: FAILED");
            return;
        }
    }

    public static void requestIsoc(VirtualStream virtualStream,
                              int devId,
                              int urbId,
                              int endpoint,
                              int flags,
                              int numPackets,
                              byte[] buf,
                              int len,
                              int[] packetLens,
                              int startFram){
        Logger2.debug(TAG,"requestIsoc: CALLED");
    }

    /**
     * Runs a control transfer on the device's connection: device-to-host when bit 0 of
     * transferFlags is set, host-to-device with data otherwise. A failed transfer is answered
     * with status -1, a completed one with the bytes read (none for host-to-device).
     */
    public static void performControlTransfer(int devId,
                                         int urbId,
                                         byte endpoint,
                                         int transferFlags,
                                         byte requestType,
                                         byte request,
                                         int value,
                                         int index,
                                         int length,
                                         byte[] data,
                                         CtxUsbMonitorClient clientMon) {
        Logger2.info("CtxUsb", "performControlTransfer called");
        CtxUsbDevice ctxUsbDevice = CtxUsbDevice.getDeviceForID(devId);
        if (ctxUsbDevice == null) {
            //device not present
            clientMon.notifyUsbDeviceGoneToServer(devId);
            return;
        }
        // Bit 0 of transferFlags selects the direction: set means device-to-host (reading), clear
        // means host-to-device with the data supplied.
        boolean dataIn = (transferFlags & 1) != 0;
        // A read gets a fresh array of the requested length. A write sends the caller's array, and
        // length limits how many of its bytes go out.
        byte[] buffer = dataIn ? new byte[length] : data;
        // The signed bytes are widened to 0..255; for example, requestType (byte)0x80 is -128 and
        // becomes 128. Unlike controlTransfer above, an exception thrown here is not caught and
        // reaches the caller.
        int transferred = ctxUsbDevice.getConnection().controlTransfer(requestType & 0xFF, request & 0xFF,
                value, index, buffer, length, USB_CONTROL_TRANSFER_TIMEOUT_MS);
        if (transferred < 0) {
            Logger2.warn("CtxUsb", "performControlTransfer failed for urb " + urbId + " on endpoint " + endpoint);
            clientMon.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(devId, urbId, -1);
            return;
        }
        // A read is trimmed to the count actually received. For example, a 64-byte request
        // answered with 18 bytes sends an 18-byte array. A write answers with an empty array and
        // the count written.
        byte[] response = dataIn ? java.util.Arrays.copyOf(buffer, transferred) : new byte[0];
        clientMon.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbResponseC2H(devId, urbId, 0, transferred, response);
    }

    /**
     * Resolves the endpoint of a bulk transfer request received from the server and queues the
     * transfer on ctxUsbContext.
     * @param devId  : Device Id of the Device for which the Transfer request is received.
     * @param clientMon : CTxUsbMonitor client to update and keep track of Monitor Client States and policies.
     */
    public static void performBulkTransfer(int devId,
                                      int urbId,
                                      int appEndpoint,
                                      int bufferLen,
                                      int timeout,
                                      byte[] inputData,
                                      CtxUsbMonitorClient clientMon){

        Logger2.info("CtxUsb", "performBulkTransfer called");
        CtxUsbDevice ctxUsbDevice = CtxUsbDevice.getDeviceForID(devId);
        if(ctxUsbDevice == null){
            //device not present
            clientMon.notifyUsbDeviceGoneToServer(devId);
            return;
        }
        UsbEndpoint intendedEndPoint = null;
        // Scans every endpoint of every interface for the address appEndpoint & 0xFF, so a signed
        // -127 matches address 0x81. Each interface that owns a match is claimed with force set to
        // true, and if several endpoints match, the last one found is used.
        for(int i = 0; i < ctxUsbDevice.getUsbDevice().getInterfaceCount() ; i++){
            UsbInterface intf = ctxUsbDevice.getUsbDevice().getInterface(i);
            for(int e = 0; e < intf.getEndpointCount(); e++) {
                if (intf.getEndpoint(e).getAddress() == (appEndpoint & 0xFF)) {
                    //claim the interface that owns the requested endpoint
                    ctxUsbDevice.getConnection().claimInterface(intf, true);
                    intendedEndPoint = intf.getEndpoint(e);
                }
            }

        }
        Logger2.info("CtxUsb","Bulk Transfer End point resolved is  and requested end point from Server is "+appEndpoint);
        // An unknown endpoint or a negative length is answered with -1 and nothing is queued. A
        // length of 0 passes this check.
        if(intendedEndPoint == null || bufferLen < 0){
            Logger2.warn("CtxUsb","performBulkTransfer: invalid endpoint " + appEndpoint + " or buffer length " + bufferLen);
            clientMon.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(devId, urbId, -1);
            return;
        }
        // Both the raw endpoint value from the server and the resolved UsbEndpoint are passed on.
        // The result is reported by the queued transfer, not by this method.
        CtxUsbContext.queueTransfer(CtxUsbTransferTypes.BULK,clientMon,devId,urbId,appEndpoint,bufferLen,timeout,inputData,intendedEndPoint,ctxUsbDevice.getConnection());

    }

    /**
     * Resolves the endpoint of an interrupt transfer request received from the server and queues the
     * transfer on ctxUsbContext.
     * @param devId  : Device Id of the Device for which the Transfer request is received.
     * @param clientMon : CTxUsbMonitor client to update and keep track of Monitor Client States and policies.
     */
    public static void queueInterruptTransfer(int devId, int urbId, int endpoint, int bufferLen, int timeout, byte[] inputData, CtxUsbMonitorClient clientMon) {
        Logger2.info("CtxUsb", "queueInterruptTransfer called");
        CtxUsbDevice ctxUsbDevice = CtxUsbDevice.getDeviceForID(devId);
        if(ctxUsbDevice == null){
            //device not present
            clientMon.notifyUsbDeviceGoneToServer(devId);
            return;
        }
        UsbEndpoint intendedEndPoint = null;
        // Endpoint resolution works as in performBulkTransfer: addresses are compared with
        // endpoint & 0xFF, owning interfaces are force-claimed, and the last match wins.
        for(int i = 0; i < ctxUsbDevice.getUsbDevice().getInterfaceCount() ; i++){
            UsbInterface intf = ctxUsbDevice.getUsbDevice().getInterface(i);
            for(int e = 0; e < intf.getEndpointCount(); e++) {
                if (intf.getEndpoint(e).getAddress() == (endpoint & 0xFF)) {
                    //claim the interface that owns the requested endpoint
                    ctxUsbDevice.getConnection().claimInterface(intf, true);
                    intendedEndPoint = intf.getEndpoint(e);
                }
            }

        }
        Logger2.info("CtxUsb","Interrupt Transfer End point resolved is  and requested end point from Server is "+endpoint);
        // An unresolved endpoint or a negative length is answered with -1 status before anything
        // is queued.
        if(intendedEndPoint == null || bufferLen < 0){
            Logger2.warn("CtxUsb","queueInterruptTransfer: invalid endpoint " + endpoint + " or buffer length " + bufferLen);
            clientMon.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(devId, urbId, -1);
            return;
        }

        // Queued with the INTERRUPT type. Completion is reported through the queue, not from here.
        CtxUsbContext.queueTransfer(CtxUsbTransferTypes.INTERRUPT,clientMon,devId,urbId,endpoint,bufferLen,timeout,inputData,intendedEndPoint,ctxUsbDevice.getConnection());

    }



    public static void performDeviceReset(int devId, CtxUsbMonitorClient clientMon){
        Logger2.info("CtxUsb","performDeviceReset: CALLED");
        CtxUsbDevice ctxUsbDevice = CtxUsbDevice.getDeviceForID(devId);
        if(ctxUsbDevice == null){
            //device not present
            Logger2.info("CtxUsb","Device not found sending device gone to server ");
            clientMon.notifyUsbDeviceGoneToServer(devId);
            return;
        }
        // The reset result is only logged; no URB status is sent to the server from this method.
        int res = CtxUsbContext.resetDevice(ctxUsbDevice.getConnection().getFileDescriptor());
        if(res<0){
            Logger2.info("CtxUsb"," Error during Device Reset for performDeviceReset for device Id " + devId );
        }
    }

    /**
     * Cancels a pending URB transfer of the given device.
     * @param devId  : Device Id of the Device for which the Transfer request is received.
     * @param clientMon : CTxUsbMonitor client to update and keep track of Monitor Client States and policies.
     */
    public static void performUrbCancel(int devId,
                                  int urbId,
                                  CtxUsbMonitorClient clientMon) {

        Logger2.info("CtxUsb","performUrbCancel  called");
        CtxUsbDevice ctxUsbDevice = CtxUsbDevice.getDeviceForID(devId);
        if(ctxUsbDevice == null){
            //device not present
            Logger2.info("CtxUsb","Device not found sending device gone to server ");
            clientMon.notifyUsbDeviceGoneToServer(devId);
            return;
        }
        // The repository maps a device id to its item, and that item finds a pending request by
        // URB id.
        CtxUsbUrbRepoItem urbItemRepo = CtxUrbRequestRepo.getUrbRequestRepo().get(devId);
        if(urbItemRepo != null){
            CtxUrbReq ctxUrbReq = urbItemRepo.getUrbReqByUrbId(urbId);
            // An unknown URB id returns without sending any response to the server.
            if(ctxUrbReq ==null)
                return;

            // A request that has already completed gets no cancel response from this method.
            if(ctxUrbReq.getTransferCompleted().get()){
                return;
            }
            Logger2.info("CtxUsb","Cancelling URB "+urbId);
            ctxUrbReq.getIsUrbTransferReqCancelled().set(true);
            // Iterating under the collection's own lock keeps code that synchronizes on the same
            // collection from changing it during the loop. Each URB is discarded by its pointer
            // address and then marked with transferSuccess set to true.
            synchronized (ctxUrbReq.getCtxUrbItems()){
                ctxUrbReq.getCtxUrbItems().forEach(ctxUrbItem -> {
                    CtxUsbContext.discardUrb(ctxUsbDevice.getConnection().getFileDescriptor(), ctxUrbItem.urbPointerAddress);
                    ctxUrbItem.transferSuccess.set(true);
                });
            }
            // Marking the request completed means a repeated cancel for the same URB id stops at
            // the completion check above and sends no second response.
            ctxUrbReq.getTransferCompleted().set(true);
            //If Transfer was cancelled send a response to the server acknowledging the same
            clientMon.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(devId, urbId, 0);
            Logger2.info("CtxUsb","performUrbCancel Sent cancel response to Server");
        }else {
            // Reached when the repository has no entry for this device id. This branch tells the
            // server the device is gone even though the device lookup above succeeded.
            Logger2.info("CtxUsb", "Device not found sending device gone to server ");
            clientMon.notifyUsbDeviceGoneToServer(devId);
        }

    }

}
