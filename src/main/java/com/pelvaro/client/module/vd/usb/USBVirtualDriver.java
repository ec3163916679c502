/*
 * Runs a USB redirection virtual channel. Each processCommand call reads one packet header from
 * vStream and dispatches on its command code to a handler, which reads the rest of that payload. A
 * bind request is answered with the client's capability list. A bind commit parses the host's
 * capabilities, creates usbClientMonitor and starts USB initialization; the accept, reject,
 * stopped and queued-transfer handlers all use that monitor. Device requests are parsed on the
 * reading thread, then queued to the per-device executor held in the URB repository, which an
 * accept-device command creates. Results go back through the public C2H writers, which build a
 * USBWritePacket and write it to vStream.
 */
package com.pelvaro.client.module.vd.usb;

import android.content.Context;

import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.usb.USBDevice.CtxUsbDevice;
import com.pelvaro.client.module.vd.usb.USBStruct.USBPacketHeader;
import com.pelvaro.client.module.vd.usb.USBStruct.USBVarBuf;
import com.pelvaro.client.module.vd.usb.USBWire.USBWire;
import com.pelvaro.client.module.vd.usb.caps.USBCapability;
import com.pelvaro.client.module.vd.usb.command.USBWritePacket;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUrbRequestRepo;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUsbUrbRepoItem;
import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClient;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClientRepository;
import com.pelvaro.client.module.vd.usb.usbvdimpl.UsbVdCommandImpl;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

import app.logging2.Logger2;

public class USBVirtualDriver extends VirtualDriver {

  public static final String TAG = "USBVirtualDriver";

  /**
   * Both constructors pass these fixed parameters to the base class.
   */
  private static final VirtualDriverParameters GUSB_MODULE_PARAMETERS =
      new VirtualDriverParameters(
          "CTXGUSB", 1, 1, "CTXGUSB", 0x10000, 1, 0);

  private static final String USB_TRANSFERS_TAG = "USBVirtualDriver:";

  /**
   * Set by initializeUsbVd. It must be non-null before a bind commit arrives, because
   * initializeUsbClientMonitor calls methods on it.
   */
  private Context androidContext;
  /**
   * Set by initialize and later handed to autoUsbInit during bind commit.
   */
  private PropertySource icaProfile;
  /**
   * Null until a bind commit with more than 7 bytes runs initializeUsbClientMonitor. Handlers that
   * dereference it assume that has already happened.
   */
  private CtxUsbMonitorClient usbClientMonitor;
  /**
   * Written by getCaps while a bind request is handled and read by the isochronous handler. It is
   * volatile so a write made on one thread is seen by a read on another.
   */
  private volatile boolean isIsochronousTransferSupported = false;

  /**
   * Constructor for USBVD
   *
   * @param moduleParameters - Module parameters of the Generic USB Virtual Channel present in ICA
   *     File
   */
  @SuppressWarnings("unused")
  public USBVirtualDriver(VirtualDriverParameters moduleParameters) {
    // The supplied parameters are not passed on; GUSB_MODULE_PARAMETERS is used as in the
    // no-argument constructor.
    super(GUSB_MODULE_PARAMETERS);
  }

  /**
   * This will add all the capabilities of the Android Driver
   *
   * @return Returns all the capabilities arrayList
   */
  private ArrayList<USBCapability> getCaps() {
    // The flag below is set only if the list contains a capability with this ID. It is not cleared
    // here, so once true it stays true.
    final int ISOCHRONOUS_CAPABILITY_ID = 1;
    ArrayList<USBCapability> allCaps = new ArrayList<>();
    // Each capability is built with a data size of 0. In the bind response each one therefore
    // takes just its 4-byte length and ID fields.
    allCaps.add(new USBCapability(2, 0));
    allCaps.add(new USBCapability(3, 0));
    allCaps.add(new USBCapability(4, 0));
    for (USBCapability eachCap : allCaps) {
      if (eachCap.getCapabilityId() == ISOCHRONOUS_CAPABILITY_ID) {
        isIsochronousTransferSupported = true;
        break;
      }
    }
    return allCaps;
  }

  private void initializeUsbClientMonitor() {
    // androidContext must already be set; a null context makes getApplicationContext throw here.
    CtxUsbContext.initializeUSBImpl(androidContext);
    final CtxUsbMonitorClient entry =
        new CtxUsbMonitorClient(androidContext.getApplicationContext());

    // The numeric session ID is stored as a string, and that string is the key for the repository
    // entry on the next line.
    entry.getCtxSessionInfo().setSessionId(String.valueOf(getSessionInfo().getSessionId()));
    CtxUsbMonitorClientRepository.addToClientRepository(
        entry.getCtxSessionInfo().getSessionId(), entry);
    // Gives the session info a reference to this driver, so code holding the monitor can reach the
    // C2H writer methods on this object.
    entry.getCtxSessionInfo().setUsbVirtualDriver(this);
    // The field is assigned before the permission prompt, so the monitor is in place even if the
    // prompt call throws.
    usbClientMonitor = entry;
    entry.promptPermissionDialogForChromeBooks();
  }

  /**
   * Receive UPS Server Caps and attempt to negotiate appropriate caps.
   *
   * @param bytes payload size
   * @throws EOFException
   */
  private void processCmdBindRequestH2C(int bytes) throws EOFException {
    // skip the bytes
    for (int i = 0; i < bytes - CtxUsbConstants.SIZEOF_PACKET_HEADER; i++) {
      // The host's payload is read and discarded so the stream lines up with the next packet. The
      // count excludes the header, which marshallReadPacketHeader has already read. If bytes is at
      // most the header size, nothing is read.
      vStream.readByte();
    }
    int totalCaps = 0;
    ArrayList<USBCapability> allCaps = getCaps();

    for (int i = 0; i < allCaps.size(); i++) {
      // Each capability adds its data size plus 4 bytes for its 2-byte length and 2-byte ID. With
      // the three zero-size capabilities from getCaps this gives 0+4 three times, so totalCaps is
      // 12.
      totalCaps = totalCaps + allCaps.get(i).getByteCount() + 4;
    }

    // The payload is the 2-byte total followed by the capability entries. For the example above
    // that is 2 + 12 = 14 bytes.
    USBWritePacket wp = new USBWritePacket(CtxUsbConstants.CMD_BIND_RESPONSE_C2H, 0, totalCaps + 2);
    wp.writeHeader();
    wp.writeInt2(totalCaps);

    for (int i = 0; i < allCaps.size(); i++) {
      // Only each capability's length and ID are written, not its data bytes. This matches
      // totalCaps only while every capability has zero data bytes.
      wp.writeInt2(allCaps.get(i).getByteCount());
      wp.writeInt2(allCaps.get(i).getCapabilityId());
    }
    vStream.writeBytes(wp.getWiredata(), 0, wp.getByteCount());
  }

  private void processCmdBindCommitH2C(int bytes) throws Exception {
    // A commit of 7 bytes or fewer returns before anything is read or initialized, so
    // usbClientMonitor stays unset.
    if (bytes <= 7) {
      return;
    }
    final int INTERFACE_CAPABILITY = 4;
    ArrayList<USBCapability> allCaps = new ArrayList<>();
    List<Integer> interfaceList = new ArrayList<>();
    int index = 0;
    // A leading 2-byte field of the commit payload is read and discarded.
    vStream.readUInt2();
    // each capability is a 4-byte length/id header followed by its data
    for (int i = bytes - 7; i >= 4; i = i - (bytes + 4)) {
      bytes = vStream.readUInt2();
      int code = vStream.readUInt2();
      if (bytes == 0) {
        allCaps.add(index++, new USBCapability(code, 0));
      } else {
        USBCapability cap = new USBCapability(code, bytes);
        if (code == INTERFACE_CAPABILITY) {
          // For the interface capability the data is a count byte followed by that many
          // interface-class bytes. These go into interfaceList rather than into the capability
          // object.
          int interfaceByteCount = vStream.readByte();
          for (; interfaceByteCount != 0; interfaceByteCount--) {
            interfaceList.add((int) vStream.readByte());
          }
        } else {
          for (int j = 0; j < bytes; j++) {
            cap.storeByte(vStream.readByte());
          }
        }
        allCaps.add(index++, cap);
      }
    }
    // The monitor is created only after all capabilities are parsed. The interface classes are
    // added before autoUsbInit, so initialization sees the complete list.
    initializeUsbClientMonitor();
    usbClientMonitor.getOptimizedVcUsbInterfaceClassList().addAll(interfaceList);
    usbClientMonitor.autoUsbInit(icaProfile);
    Logger2.warn("CtxUsb", "USB init called");
  }

  private void processCmdGetStringH2C(int byteOffset, int deviceId) throws EOFException {
    // The payload holds a 2-byte language ID, a 2-byte timeout and a 1-byte descriptor index, read
    // in that order. The request is forwarded right away on the reading thread, not queued.
    int nLangId = vStream.readUInt2();
    int nTimeout = vStream.readUInt2();
    byte nDescIndex = vStream.readByte();

    UsbVdCommandImpl.requestGetString(deviceId, nLangId, nTimeout, nDescIndex);
  }

  private void processCmdAcceptDeviceH2C(int deviceId) {
    // The monitor is told first; then a fresh URB repository item is registered for this device
    // ID. That item provides the executor the transfer handlers look up. Without it they report
    // the device as gone.
    this.usbClientMonitor.handleUsbRedirectionDeviceAnnounceResponse(
        deviceId, USBRedirectState.ACCEPTED);
    CtxUrbRequestRepo.getUrbRequestRepo().put(deviceId, new CtxUsbUrbRepoItem());
    // The reaper starts after the repository entry exists, with the same device ID and monitor.
    CtxUsbContext.initializeUsbReaperForTransfers(deviceId, this.usbClientMonitor);
  }

  private void processCmdRejectDeviceH2C(int deviceId) {
    this.usbClientMonitor.handleUsbRedirectionDeviceAnnounceResponse(
        deviceId, USBRedirectState.REJECTED);
  }

  private void processCmdStoppedDeviceH2C(int byteOffset, int deviceId) {
    // No payload is read; the monitor handles the stop.
    this.usbClientMonitor.handleDeviceStopFromHostAsync(deviceId);
  }

  private void processCmdStopDeviceResponseH2C(int byteOffset, int deviceId) throws EOFException {
    // The host's stop response carries a single 4-byte status, which is forwarded with the device
    // ID.
    int nStatus = vStream.readInt4();
    CtxUsbDevice.deviceStopResponse(deviceId, nStatus);
  }

  private void processCmdSelectConfigurationH2CAsync(int byteOffset, final int deviceId)
      throws EOFException {
    // All fields are read on the reading thread before anything is queued. The stream is consumed
    // in order, so the next packet's header must start right after this payload.
    final int urbHandle = vStream.readUInt2();
    final byte config = vStream.readByte();

    CtxUsbUrbRepoItem repo = CtxUrbRequestRepo.getUrbRequestRepo().get(deviceId);
    // With no repository item, the host is told the device is gone and nothing is queued. The
    // payload has already been consumed, so the stream stays aligned.
    if (null == repo) {
      usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
      return;
    }
    // The work runs later on this device's executor, so operations for one device follow that
    // executor's ordering. The method returns before the configuration is applied.
    repo.getTransferQueueExecutor()
        .execute(
            () -> {
              try {
                Logger2.info("CtxUsb", "selected config " + config + " and urb Handle is " + urbHandle);
                UsbVdCommandImpl.performSelectConfiguration(
                    deviceId, urbHandle, config, usbClientMonitor);
              } catch (Exception ex) {
                Logger2.warn("CtxUsb", "Exception in processCmdSelectConfigurationH2CAsync  " + ex);
                // On failure the host gets a URB status of -1 for this handle, sent from the
                // executor thread.
                processCmdUrbStatusC2H(deviceId, urbHandle, -1);
              }
            });
  }

  private void processCmdSelectInterfaceH2CAsync(int byteOffset, final int deviceId)
      throws EOFException {
    final int urbHandle = vStream.readUInt2();
    final byte interfaceNum = vStream.readByte();
    // The payload is a 2-byte URB handle, then an interface number and an alternate setting, one
    // byte each.
    final byte alternateInterFace = vStream.readByte();
    CtxUsbUrbRepoItem repo = CtxUrbRequestRepo.getUrbRequestRepo().get(deviceId);
    if (null == repo) {
      usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
      return;
    }
    repo.getTransferQueueExecutor()
        .execute(
            () -> {
              try {
                Logger2.info(
                    "CtxUsb",
                    "selected interface is  "
                        + interfaceNum
                        + " and alternate interface is "
                        + alternateInterFace
                        + " and URB handle is "
                        + urbHandle);
                UsbVdCommandImpl.performSelectInterface(
                    deviceId, urbHandle, interfaceNum, alternateInterFace, usbClientMonitor);
              } catch (Exception ex) {
                Logger2.warn("CtxUsb", "Exception in processCmdSelectInterfaceH2CAsync  " + ex);
                // As with configuration selection, an exception becomes status -1 for the URB
                // handle.
                processCmdUrbStatusC2H(deviceId, urbHandle, -1);
              }
            });
  }

  private void processCmdResetEndpointH2CAsync(int byteOffset, final int deviceId)
      throws EOFException {

    // An endpoint reset carries only the endpoint byte and no URB handle. Failures below are
    // therefore logged but no status is sent to the host.
    final byte endPoint = vStream.readByte();

    CtxUsbUrbRepoItem repo = CtxUrbRequestRepo.getUrbRequestRepo().get(deviceId);
    if (null == repo) {
      usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
      return;
    }
    repo.getTransferQueueExecutor()
        .execute(
            () -> {
              try {
                UsbVdCommandImpl.performEndpointReset(deviceId, endPoint, usbClientMonitor);
              } catch (Exception e) {
                Logger2.info("CtxUsb", "Exception in processCmdResetEndpointH2CAsync " + e);
              }
            });
  }

  private void processCmdClearHaltAndResetEndpointH2CAsync(int byteOffset, final int deviceId)
      throws EOFException {
    // Same layout as an endpoint reset: one endpoint byte, no URB handle, so failures are only
    // logged.
    final byte endPoint = vStream.readByte();

    CtxUsbUrbRepoItem repo = CtxUrbRequestRepo.getUrbRequestRepo().get(deviceId);
    if (null == repo) {
      usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
      return;
    }
    repo.getTransferQueueExecutor()
        .execute(
            () -> {
              try {
                UsbVdCommandImpl.performClearHaltAndResetEndPoint(
                    deviceId, endPoint, usbClientMonitor);
              } catch (Exception e) {
                Logger2.info("CtxUsb", "Exception in processCmdClearHaltAndResetEndpointH2CAsync " + e);
              }
            });
  }

  private void processCmdResetDeviceH2CAsync(int byteOffset, final int deviceId)
      throws EOFException {
    // A device reset has no payload fields; only the repository lookup and the queued reset
    // happen.
    CtxUsbUrbRepoItem repo = CtxUrbRequestRepo.getUrbRequestRepo().get(deviceId);
    if (null == repo) {
      usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
      return;
    }
    repo.getTransferQueueExecutor()
        .execute(
            () -> {
              try {
                UsbVdCommandImpl.performDeviceReset(deviceId, usbClientMonitor);
              } catch (Exception e) {
                Logger2.info("CtxUsb", "Exception in processCmdResetDeviceH2CAsync " + e);
              }
            });
  }

  private void processCmdUrbCancelH2CAsync(int byteOffset, final int deviceId)
      throws EOFException {
    // The handle names the URB to cancel. If the cancel throws, the status -1 is sent for that
    // same handle.
    final int urbHandle = vStream.readUInt2();
    CtxUsbUrbRepoItem repo = CtxUrbRequestRepo.getUrbRequestRepo().get(deviceId);
    if (null == repo) {
      usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
      return;
    }
    repo.getTransferQueueExecutor()
        .execute(
            () -> {
              try {
                Logger2.info("CtxUsb", "Urb cancelled is " + urbHandle);
                UsbVdCommandImpl.performUrbCancel(deviceId, urbHandle, usbClientMonitor);
              } catch (Exception ex) {
                Logger2.info("CtxUsb", "Exception in processCmdUrbCancelH2CAsync " + ex);
                processCmdUrbStatusC2H(deviceId, urbHandle, -1);
              }
            });
  }

  private void processCmdSendUrbControlH2CAsync(int byteOffset, final int deviceId)
      throws EOFException {
    final int urbHandle = vStream.readUInt2();
    final byte endPoint = vStream.readByte();
    // Bit 0 of the flags gives the direction. Set means data flows from device to host; for
    // example, flags 0x0001 make din true and flags 0x0000 leave it false.
    final int controlTransferFlags = vStream.readUInt2();
    // A control request adds the request type, request code, value and index after the common URB
    // fields, read in this order.
    final byte bmRequestType = vStream.readByte();
    final byte bRequest = vStream.readByte();
    final int uValue = vStream.readUInt2();
    final int uIndex = vStream.readUInt2();
    boolean din = false;
    if ((controlTransferFlags & 1) != 0) {
      din = true;
    }
    final int lengthOfData = vStream.readInt4();
    // A negative length is rejected. For an outward transfer the length may not exceed the
    // packet's byte count, which bounds both the allocation and the bytes read. For example,
    // length 8 with byteOffset 30 passes, and length 40 with byteOffset 30 is rejected with status
    // -1. Inward transfers skip the second check because no data follows in the packet.
    if (lengthOfData < 0 || (!din && lengthOfData > byteOffset)) {
      Logger2.warn("CtxUsb", "Invalid control transfer length " + lengthOfData + " for urb " + urbHandle);
      processCmdUrbStatusC2H(deviceId, urbHandle, -1);
      return;
    }
    // For inward transfers the array keeps its requested size but is left zero-filled; only
    // outward transfers copy data from the stream.
    final byte[] dataArray = new byte[lengthOfData];
    if (lengthOfData != 0 && !(din)) {
      for (int index = 0; index < lengthOfData; index++) {
        dataArray[index] = vStream.readByte();
      }
    }

    // A final copy of din is needed because the lambda can only capture effectively final locals.
    final boolean dataInFinal = din;
    CtxUsbUrbRepoItem repo = CtxUrbRequestRepo.getUrbRequestRepo().get(deviceId);
    if (null == repo) {
      usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
      return;
    }
    repo.getTransferQueueExecutor()
        .execute(
            () -> {
              try {
                Logger2.info(
                    "CtxUsb",
                    "Control transfer called "
                        + urbHandle
                        + " and Endpoint is "
                        + endPoint
                        + " and flags are din= "
                        + dataInFinal
                        + " requestType "
                        + bmRequestType
                        + " request"
                        + bRequest
                        + " and value is "
                        + uValue
                        + " and Index is "
                        + uIndex
                        + " and Data Length is "
                        + lengthOfData);
                // The full request, including the data array and the monitor, is handed to the
                // implementation on the executor thread.
                UsbVdCommandImpl.performControlTransfer(
                    deviceId,
                    urbHandle,
                    endPoint,
                    controlTransferFlags,
                    bmRequestType,
                    bRequest,
                    uValue,
                    uIndex,
                    lengthOfData,
                    dataArray,
                    usbClientMonitor);
              } catch (Exception ex) {
                Logger2.warn(
                    "CtxUsb",
                    "Exception in performControlTransfer in processCmdSendUrbControlH2CAsync "
                        + ex);
                processCmdUrbStatusC2H(deviceId, urbHandle, -1);
              }
            });
  }

  private void processCmdSendUrbInterruptH2CAsync(int byteOffset, final int deviceId)
      throws EOFException {

    final int urbHandle = vStream.readUInt2();
    final byte endPoint = vStream.readByte();
    final int transferFlags = vStream.readUInt2();

    boolean din = false;
    // The same direction bit as for control transfers: bit 0 of the flags.
    if ((transferFlags & 1) != 0) {
      din = true;
    }
    final int lengthOfData = vStream.readInt4();
    // The same length rule as for control transfers: non-negative, and for outward data no more
    // than the packet's byte count.
    if (lengthOfData < 0 || (!din && lengthOfData > byteOffset)) {
      Logger2.warn("CtxUsb", "Invalid interrupt transfer length " + lengthOfData + " for urb " + urbHandle);
      processCmdUrbStatusC2H(deviceId, urbHandle, -1);
      return;
    }
    final byte[] dataArray = new byte[lengthOfData];
    if (lengthOfData != 0 && !(din)) {
      for (int index = 0; index < lengthOfData; index++) {
        dataArray[index] = vStream.readByte();
      }
    }

    final boolean dataInFinal = din;
    CtxUsbUrbRepoItem repo = CtxUrbRequestRepo.getUrbRequestRepo().get(deviceId);
    if (null == repo) {
      usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
      return;
    }
    repo.getTransferQueueExecutor()
        .execute(
            () -> {
              try {
                Logger2.info(
                    "CtxUsb",
                    "Interrupt Transfer called urbHandle is "
                        + urbHandle
                        + " and endpoint is "
                        + endPoint
                        + " and din = "
                        + dataInFinal
                        + " and data Length is "
                        + lengthOfData);
                // The request is queued with the implementation rather than performed directly.
                // Exceptions thrown while queuing become status -1.
                UsbVdCommandImpl.queueInterruptTransfer(
                    deviceId,
                    urbHandle,
                    endPoint,
                    transferFlags,
                    lengthOfData,
                    dataArray,
                    usbClientMonitor);
              } catch (Exception ex) {
                Logger2.info("CtxUsb", "Exception in processCmdSendUrbInterruptH2CAsync " + ex);
                processCmdUrbStatusC2H(deviceId, urbHandle, -1);
              }
            });
  }

  /** Reads an isochronous transfer request; the transfer itself is not performed. */
  private void processCmdSendUrbIsochronousH2C(int byteOffset, final int deviceId)
      throws EOFException {
    // When support is not flagged, the handler logs and returns without reading any payload field.
    if (true != isIsochronousTransferSupported) {
      Logger2.info(
          USB_TRANSFERS_TAG, "Isochronous Transfers are not supported Ignoring the Transfer request.");
      return;
    }
    final int urbHandle;
    final byte endPoint;
    final int transferFlags;
    final int startframe;
    final int errCount;
    final int numberofPackets;
    final int packetSizesArray[];
    int lengthofValidData = 0;
    boolean din = false;
    int actualLengthofBackData = vStream.available();
    urbHandle = vStream.readUInt2();
    endPoint = vStream.readByte();
    transferFlags = vStream.readUInt2();
    startframe = vStream.readInt4();
    errCount = vStream.readInt4();
    // The packet count is a 2-byte field read with readInt2, while the handles and flags elsewhere
    // use readUInt2.
    numberofPackets = vStream.readInt2();

    if ((transferFlags & 1) == 1) {
      din = true;
    }

    int dataLength = vStream.readInt4();
    packetSizesArray = new int[numberofPackets];
    for (int index = 0; index < numberofPackets; index++) {
      packetSizesArray[index] = vStream.readInt4();

      // Packet sizes are added up until one would push an outward transfer past the bytes still
      // available, or would make the running sum smaller. For example, sizes 100 and 200 with 250
      // bytes available leave lengthofValidData at 100. The loop breaks at the second size, and
      // any later size entries are not read.
      if ((!din && (packetSizesArray[index] + lengthofValidData > vStream.available()))
          || (packetSizesArray[index] + lengthofValidData < lengthofValidData)) {
        break;
      }
      lengthofValidData += packetSizesArray[index];
    }

    // Inward transfers get an empty array. Outward transfers read exactly the validated total
    // computed above.
    final byte[] dataArray = new byte[din ? 0 : lengthofValidData];
    if (!(din)) {
      for (int index = 0; index < lengthofValidData; index++) {
        dataArray[index] = vStream.readByte();
      }
    }
  }

  public void processCmdUrbStatusC2H(int deviceId, int urbHandle, int status) {
    // The payload is 6 bytes: the 2-byte URB handle and the 4-byte status. The queued handlers
    // call this from executor threads when a request fails.
    USBWritePacket wp = new USBWritePacket(CtxUsbConstants.CMD_URB_STATUS_C2H, deviceId, 2 + 4);
    wp.writeHeader();
    wp.writeInt2(urbHandle);
    wp.writeInt4(status);
    vStream.writeBytes(wp.getWiredata(), 0, wp.getByteCount());
  }

  public void processCmdStopDeviceC2H(VirtualStream vStream, int deviceId) {
    // CmdStopDeviceC2H packet
    USBWritePacket wp = new USBWritePacket(CtxUsbConstants.CMD_STOP_DEVICE_C2H, deviceId, 7);
    wp.writeHeader();
    vStream.writeBytes(wp.getWiredata(), 0, wp.getByteCount());
  }

  public void processCmdUrbResponseC2H(
      int deviceId, int urbHandle, int status, int actualLength, byte[] data) {
    // The payload is the handle (2), status (4) and actual length (4), followed by the data. For
    // 100 data bytes that is 110.
    USBWritePacket wp = new USBWritePacket(CtxUsbConstants.CMD_URB_RESPONSE_C2H, deviceId, 6 + 4 + data.length);
    wp.writeHeader();
    wp.writeInt2(urbHandle);
    wp.writeInt4(status);
    wp.writeInt4(actualLength);
    for (int index = 0; index < data.length; index++) {
      wp.writeByte(data[index]);
    }

    int maxPacketSize = 4096 - 4;
    // The whole wire buffer is split by divideArray with a 4092-byte limit, and the pieces are
    // written in order. This keeps large responses from going out in one write.
    List<byte[]> dividedData = CtxUsbContext.divideArray(wp.getWiredata(), maxPacketSize);
    for (int index = 0; index < dividedData.size(); index++) {
      vStream.writeBytes(dividedData.get(index), 0, dividedData.get(index).length);
    }
  }

  public void processCmdAnnounceDeviceC2H(
      int context,
      int speed,
      int state,
      USBVarBuf VIDName,
      USBVarBuf PIDName,
      USBVarBuf deviceDesc) {

    // Speed and state take 2 bytes each, and each of the three buffers adds a 2-byte length plus
    // its bytes. Buffers of 4, 4 and 18 bytes give 2+2+2+4+2+4+2+18 = 36.
    int payloadSize = 2 + 2 + 2 + VIDName.byteCount + 2 + PIDName.byteCount + 2 + deviceDesc.byteCount;
    USBWritePacket wp = new USBWritePacket(CtxUsbConstants.CMD_ANNOUNCE_DEVICE_C2H, context, payloadSize);
    wp.writeHeader();
    wp.writeInt2(speed);
    wp.writeInt2(state);

    // The length field comes from byteCount, while the loop writes data.length bytes. The two must
    // agree for the bytes written to match payloadSize.
    wp.writeInt2(VIDName.byteCount);
    for (int index = 0; index < VIDName.data.length; index++) {
      wp.writeByte(VIDName.data[index]);
    }

    wp.writeInt2(PIDName.byteCount);
    for (int index = 0; index < PIDName.data.length; index++) {
      wp.writeByte(PIDName.data[index]);
    }

    wp.writeInt2(deviceDesc.byteCount);
    for (int index = 0; index < deviceDesc.data.length; index++) {
      wp.writeByte(deviceDesc.data[index]);
    }
    vStream.writeBytes(wp.getWiredata(), 0, wp.getByteCount());
  }
  public void processCmdAnnounceDeviceVetoedC2H(
          int vetoReason,
          int context,
          USBVarBuf vendorName,
          USBVarBuf productName,
          USBVarBuf serialNumber) {
    // The 4-byte veto reason, three length-prefixed buffers and one extra byte. Buffers of 6, 8
    // and 10 bytes give 4+2+6+2+8+2+10+1 = 35.
    int payloadSize =
            4 + 2 + vendorName.byteCount + 2 + productName.byteCount + 2 + serialNumber.byteCount + 1;
    USBWritePacket wp = new USBWritePacket(CtxUsbConstants.CMD_ANNOUNCE_DEVICE_VETOED_C2H, context, payloadSize);
    wp.writeHeader();
    wp.writeInt4(vetoReason);

    wp.writeInt2(vendorName.byteCount);
    for (int i = 0; i < vendorName.data.length; i++) {
      wp.writeByte(vendorName.data[i]);
    }

    wp.writeInt2(productName.byteCount);
    for (int i = 0; i < productName.data.length; i++) {
      wp.writeByte(productName.data[i]);
    }

    wp.writeInt2(serialNumber.byteCount);
    for (int i = 0; i < serialNumber.data.length; i++) {
      wp.writeByte(serialNumber.data[i]);
    }
    vStream.writeBytes(wp.getWiredata(), 0, wp.getByteCount());
  }
  public void processCmdDeviceGoneC2H(int context) {
    // The packet is a header only, with zero payload; the device is identified by context in the
    // header.
    USBWritePacket wp = new USBWritePacket(CtxUsbConstants.CMD_DEVICE_GONE_C2H, context, 0);
    wp.writeHeader();
    vStream.writeBytes(wp.getWiredata(), 0, wp.getByteCount());
  }

  public void processCmdISOCUrbResponseC2H(
          int deviceId,
          int urbHandle,
          int status,
          int numberOfPackets,
          int startFrame,
          int[] packetSizeArray,
          int[] packetStatusArray,
          byte[] isochronousData) {
    // Size entries take 4 bytes per packet, then 2 for the count, 4 for the start frame, 4 per
    // packet for statuses, and the data. With 2 packets and 100 data bytes: 8+2+4+8+100 = 122.
    int dataLength =
            numberOfPackets * 4
                    + 2
                    + 4
                    + numberOfPackets * 4
                    + isochronousData.length;

    // This uses the ordinary URB response command. The payload adds the handle, status and length
    // field to dataLength; for the example above, 10 + 122 = 132.
    USBWritePacket wp = new USBWritePacket(CtxUsbConstants.CMD_URB_RESPONSE_C2H, deviceId, 2 + 4 + 4 + dataLength);
    wp.writeHeader();
    wp.writeInt2(urbHandle);
    wp.writeInt4(status);
    // The length field written here is dataLength, which covers the frame, count, size, status and
    // data sections that follow.
    wp.writeInt4(dataLength);
    wp.writeInt4(startFrame);
    wp.writeInt2(numberOfPackets);

    // packetSizeArray and packetStatusArray must each hold at least numberOfPackets entries, or
    // these loops throw ArrayIndexOutOfBoundsException.
    for (int index = 0; index < numberOfPackets; index++) {
      wp.writeInt4(packetSizeArray[index]);
    }

    for (int index = 0; index < numberOfPackets; index++) {
      wp.writeInt4(packetStatusArray[index]);
    }

    for (int index = 0; index < isochronousData.length; index++) {
      wp.writeByte(isochronousData[index]);
    }

    int maxPacketSize = 4096 - 4;

    // The buffer is split and written in pieces under the same 4092-byte limit as
    // processCmdUrbResponseC2H.
    List<byte[]> dividedData = CtxUsbContext.divideArray(wp.getWiredata(), maxPacketSize);

    for (int index = 0; index < dividedData.size(); index++) {
      vStream.writeBytes(dividedData.get(index), 0, dividedData.get(index).length);
    }
  }

  @Override
  protected final void driverStart() {
    // Only logs; USB setup happens later, during bind commit.
    Logger2.info("CtxUsb", " USB Virtual Driver Starting....");
  }

  @Override
  protected final void driverShutdown() {
    Logger2.info("CtxUsb", " Shutting Down USB Virtual Driver....");
  }

  @Override
  public void initialize(PropertySource icaPropertySource) throws ModuleException {
    // Only stores the profile. It is used when a bind commit calls autoUsbInit.
    this.icaProfile = icaPropertySource;
  }

  public void initializeUsbVd(Context androidContext) {
    // Must be called before the bind commit, since initializeUsbClientMonitor uses this context.
    this.androidContext = androidContext;
  }

  @Override
  protected void processCommand() throws Exception {
    try {
      USBPacketHeader header = new USBPacketHeader();
      // Each call reads exactly one header. Each handler must then consume its own payload so the
      // next call starts at the next header.
      USBWire.marshallReadPacketHeader(vStream, header, CtxUsbConstants.SIZEOF_PACKET_HEADER);

      switch (header.command) {
        case CtxUsbConstants.CMD_BIND_REQUEST_H2C:
          // The bind handlers get only the byte count; device handlers also get the header's
          // device ID.
          processCmdBindRequestH2C(header.byteCount);
          break;

        case CtxUsbConstants.CMD_BIND_COMMIT_H2C:
          processCmdBindCommitH2C(header.byteCount);
          break;

        case CtxUsbConstants.CMD_DEVICE_STOPPED_H2C:
          processCmdStoppedDeviceH2C(header.byteCount, header.deviceId);
          break;

        case CtxUsbConstants.CMD_STOP_DEVICE_RESPONSE_H2C:
          processCmdStopDeviceResponseH2C(header.byteCount, header.deviceId);
          break;

        case CtxUsbConstants.CMD_ACCEPT_DEVICE_H2C:
          processCmdAcceptDeviceH2C(header.deviceId);
          break;

        case CtxUsbConstants.CMD_REJECT_DEVICE_H2C:
          processCmdRejectDeviceH2C(header.deviceId);
          break;

        case CtxUsbConstants.CMD_GET_STRING_H2C:
          processCmdGetStringH2C(header.byteCount, header.deviceId);
          break;

        case CtxUsbConstants.CMD_SELECT_CONFIGURATION_H2C:
          processCmdSelectConfigurationH2CAsync(header.byteCount, header.deviceId);
          break;

        case CtxUsbConstants.CMD_SELECT_INTERFACE_H2C:
          processCmdSelectInterfaceH2CAsync(header.byteCount, header.deviceId);
          break;

        case CtxUsbConstants.CMD_RESET_ENDPOINT_H2C:
          processCmdResetEndpointH2CAsync(header.byteCount, header.deviceId);
          break;

        case CtxUsbConstants.CMD_CLEAR_HALT_AND_RESET_ENDPOINT_H2C:
          processCmdClearHaltAndResetEndpointH2CAsync(header.byteCount, header.deviceId);
          break;

        case CtxUsbConstants.CMD_RESET_DEVICE_H2C:
          processCmdResetDeviceH2CAsync(header.byteCount, header.deviceId);
          break;

        case CtxUsbConstants.CMD_URB_CANCEL_H2C:
          processCmdUrbCancelH2CAsync(header.byteCount, header.deviceId);
          break;

        case CtxUsbConstants.CMD_SEND_URB_CONTROL_H2C:
          processCmdSendUrbControlH2CAsync(header.byteCount, header.deviceId);
          break;

        case CtxUsbConstants.CMD_SEND_URB_BULK_H2C:
          processCmdSendUrbBulkH2CAsync(header.byteCount, header.deviceId);
          break;

        case CtxUsbConstants.CMD_SEND_URB_INTERRUPT_H2C:
          processCmdSendUrbInterruptH2CAsync(header.byteCount, header.deviceId);
          break;

        case CtxUsbConstants.CMD_SEND_URB_ISOCHRONOUS_H2C:
          processCmdSendUrbIsochronousH2C(header.byteCount, header.deviceId);
          break;

        default:
          Logger2.warn("CtxUsb", "processCommand: unknown command: " + header.command);
          break;
      }

    } catch (Throwable ioe) {
      Logger2.warn("CtxUsb", "Exception in Process Command " + ioe);
      // Error and EOFException are rethrown, so a closed stream or a fatal error reaches the
      // caller. Any other failure, such as a runtime exception in a handler, is logged and
      // swallowed so the next command can still be processed.
      if (ioe instanceof Error || ioe instanceof EOFException) {
        throw ioe; 
      }
    }
  }

  /** Process receiving command SendUrb with bulk transfer from Host to Client */
  private void processCmdSendUrbBulkH2CAsync(int byteOffset, final int deviceId)
      throws EOFException {
    // The bulk payload uses the same layout as interrupt transfers: 2-byte handle, endpoint byte,
    // 2-byte flags and 4-byte length.
    final int urbHandle = vStream.readUInt2();
    final byte endPoint = vStream.readByte();
    final int transferFlags = vStream.readUInt2();
    boolean din = false;
    if ((transferFlags & 1) != 0) {
      din = true;
    }
    final int lengthOfData = vStream.readInt4();
    // The same validation as the other transfers: a negative length, or outward data larger than
    // the packet's byte count, is answered with status -1.
    if (lengthOfData < 0 || (!din && lengthOfData > byteOffset)) {
      Logger2.warn("CtxUsb", "Invalid bulk transfer length " + lengthOfData + " for urb " + urbHandle);
      processCmdUrbStatusC2H(deviceId, urbHandle, -1);
      return;
    }
    final byte[] dataArray = new byte[lengthOfData];
    if (lengthOfData != 0 && !(din)) {
      for (int index = 0; index < lengthOfData; index++) {
        dataArray[index] = vStream.readByte();
      }
    }

    final boolean dataInFinal = din;
    CtxUsbUrbRepoItem repo = CtxUrbRequestRepo.getUrbRequestRepo().get(deviceId);
    if (null == repo) {
      usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
      return;
    }
    repo.getTransferQueueExecutor()
        .execute(
            () -> {
              try {
                Logger2.info(
                    "CtxUsb",
                    "Bulk interrupt called urbHandle is "
                        + urbHandle
                        + " and endpoint is "
                        + endPoint
                        + " and din = "
                        + dataInFinal
                        + " and data Length is "
                        + lengthOfData);
                // Runs on the device's executor. An exception is reported to the host as status -1
                // for this URB handle.
                UsbVdCommandImpl.performBulkTransfer(
                    deviceId,
                    urbHandle,
                    endPoint,
                    transferFlags,
                    lengthOfData,
                    dataArray,
                    usbClientMonitor);
              } catch (Exception ex) {
                Logger2.info("CtxUsb", "Exception in processCmdSendUrbBulkH2CAsync " + ex);
                processCmdUrbStatusC2H(deviceId, urbHandle, -1);
              }
            });
  }

  public void setVstream(VirtualStream virtualStream) {
    // Replaces the stream that every handler reads from and every C2H writer except
    // processCmdStopDeviceC2H writes to.
    this.vStream = virtualStream;
  }

  public USBVirtualDriver() {
    // Uses the same fixed module parameters as the parameterised constructor.
    super(GUSB_MODULE_PARAMETERS);
  }
}
