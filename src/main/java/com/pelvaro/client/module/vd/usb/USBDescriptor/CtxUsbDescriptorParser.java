/*
 * Parses a flat buffer of USB descriptors into a device, configuration, interface and endpoint
 * tree, keeps every parsed descriptor in a flat list in buffer order, and fetches string
 * descriptors from the device. parseDescriptors drives buildDescriptor, which links each new
 * descriptor to the most recent parent of the level above through the shared "current" fields, so
 * the buffer must list a device before its configurations, a configuration before its interfaces,
 * and an interface before its endpoints. buildStringDescriptors reads string indexes from the
 * parsed device tree, so parseDescriptors must run first. The getters search the flat list or
 * concatenate stored wire data for sending on.
 */
package com.pelvaro.client.module.vd.usb.USBDescriptor;

import android.hardware.usb.UsbDeviceConnection;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.usb.CtxUsbConstants;
import com.pelvaro.client.module.vd.usb.CtxUsbContext;
import com.pelvaro.client.module.vd.usb.command.UsbDataStream;

import java.util.ArrayList;
import java.util.Arrays;

import app.logging2.Logger2;

import com.pelvaro.hdx.client.util.LittleEndianCodec;

public class CtxUsbDescriptorParser {

    private static final String TAG = "CtxUsbDescriptorParser";
    /**
     * Repacked string descriptors in request order, each in the header-plus-payload layout built
     * by stringControlTransfer.
     */
    private ArrayList<byte[]> mStringDescriptors;
    /**
     * Descriptors of types the switch does not handle; they are also placed in mDescriptors.
     */
    private ArrayList<CtxUsbUnknownDescriptor> mCtxUsbUnknownDescriptors;
    private CtxUsbDeviceDescriptor mDeviceDescriptor;
    /**
     * Most recent configuration seen; interfaces parsed after it attach here until another
     * configuration appears.
     */
    private CtxUsbConfigDescriptor mCurrrentConfigDescriptor;
    /**
     * Most recent interface seen; endpoints parsed after it attach here until another interface
     * appears.
     */
    private CtxUsbInterfaceDescriptor mCurrentInterfaceDescriptor;
    /**
     * Every descriptor in parse order, including unknown ones; the lookup and wire-data methods
     * read this list.
     */
    private ArrayList<CtxUsbDescriptor> mDescriptors;


    public CtxUsbDescriptorParser() {
        mStringDescriptors = new ArrayList<byte[]>();
        mCtxUsbUnknownDescriptors = new ArrayList<CtxUsbUnknownDescriptor>();
        mDescriptors = new ArrayList<CtxUsbDescriptor>();
    }

    /**
     * Reads the length and type of the next descriptor and creates the matching object, leaving
     * the body for the caller's parseDescriptor call on the same stream. Never returns null, since
     * unhandled types fall back to an unknown descriptor. Throws when a child appears before any
     * parent of the level above.
     */
    private CtxUsbDescriptor buildDescriptor(UsbDataStream ds)
            throws Exception {
        CtxUsbDescriptor resultDescriptor = null;

        // Resets the per-descriptor read count before the header is read, presumably so the
        // descriptor's own parsing can measure how far it has read against wireLength.
        ds.resetReadCount();

        int wireLength = ds.getUInt();
        byte descriptorType = ds.getByte();

        switch (descriptorType) {
            case CtxUsbConstants.DESCRIPTORTYPE_ENDPOINT: // endpoint
                CtxUsbEndpointDescriptor ctxEndpointDesc = new CtxUsbEndpointDescriptor(wireLength, descriptorType);
                resultDescriptor = ctxEndpointDesc;
                if (mCurrentInterfaceDescriptor != null) {
                    mCurrentInterfaceDescriptor.addEndpointDescriptor(ctxEndpointDesc);
                } else {
                    Logger2.warn(TAG, "Endpoint Descriptor found with no associated Interface Descriptor!");
                    throw new Exception("Endpoint Descriptor found with no associated Interface Descriptor!");
                }
                break;

            case CtxUsbConstants.DESCRIPTORTYPE_INTERFACE: // interface
                CtxUsbInterfaceDescriptor ctxInterfaceDesc = new CtxUsbInterfaceDescriptor(wireLength, descriptorType);
                resultDescriptor = ctxInterfaceDesc;
                // Becomes the current interface before the parent check, so it is already set when
                // the exception below is thrown.
                mCurrentInterfaceDescriptor = ctxInterfaceDesc;
                if (mCurrrentConfigDescriptor != null) {
                    mCurrrentConfigDescriptor.addInterfaceDescriptor(ctxInterfaceDesc);
                } else {
                    Logger2.warn(TAG, "Interface Descriptor found with no associated Config Descriptor!");
                    throw new Exception("Interface Descriptor found with no associated Config Descriptor!");
                }
                break;

            case CtxUsbConstants.DESCRIPTORTYPE_DEVICE: // device
                CtxUsbDeviceDescriptor ctxDeviceDesc = new CtxUsbDeviceDescriptor(wireLength, descriptorType);
                resultDescriptor = ctxDeviceDesc;
                // A later device descriptor replaces the earlier one; configurations parsed after
                // it attach to the new one.
                mDeviceDescriptor = ctxDeviceDesc;
                break;

            case CtxUsbConstants.DESCRIPTORTYPE_CONFIG: // configuration
                CtxUsbConfigDescriptor ctxConfigDesc = new CtxUsbConfigDescriptor(wireLength, descriptorType);
                resultDescriptor = ctxConfigDesc;
                mCurrrentConfigDescriptor = ctxConfigDesc;
                if (mDeviceDescriptor != null) {
                    mDeviceDescriptor.addConfigDescriptor(ctxConfigDesc);
                } else {
                    Logger2.warn(TAG, "Config Descriptor found with no associated Device Descriptor!");
                    throw new Exception("Config Descriptor found with no associated Device Descriptor!");
                }
                break;
        }
        if (resultDescriptor == null) {
            Logger2.info(TAG, "Unknown Descriptor len: " + wireLength + " type:0x" + Integer.toHexString(descriptorType));
            CtxUsbUnknownDescriptor unKDesc = new CtxUsbUnknownDescriptor(wireLength, descriptorType);
            resultDescriptor = unKDesc;
            mCtxUsbUnknownDescriptors.add(unKDesc);
        }
        return resultDescriptor;
    }


    /**
     * Returns a new array holding a followed by b; for example, 2 bytes and 3 bytes give 5 bytes.
     * Neither input is modified.
     */
    public static byte[] combineBytes(byte[] a, byte[] b) {
        int length = a.length + b.length;
        byte[] currentConcatenatedData = Arrays.copyOf(a, length);
        System.arraycopy(b, 0, currentConcatenatedData, a.length,
                b.length);
        return currentConcatenatedData;
    }

    /**
     * Expects data in stringControlTransfer's layout, where offset 5 is the first language ID of
     * string descriptor 0. Returns langIdx if any listed ID equals it, otherwise the first listed
     * ID. For example, a list of 0x0409 and 0x0407 searched for 0 returns 0x0409.
     */
    private int getBestLanguage(byte[] data, int langIdx) {
        int LangID = LittleEndianCodec.readUint16At(data, 5);
        for (int i = 5; i < data.length; i += 2) {
            int language = LittleEndianCodec.readUint16At(data, i);
            if (language == langIdx) {
                LangID = langIdx;
                break;
            }
        }
        return LangID;
    }

    /**
     * Requires parseDescriptors to have run, because mDeviceDescriptor is dereferenced without a
     * null check. Entries are stored in this order: language table, manufacturer, product, serial
     * number, then each configuration's string followed by its interfaces' strings. A failed
     * request adds nothing, so positions in the list are not fixed.
     */
    public void buildStringDescriptors(UsbDeviceConnection usbDevConn) {
        // Index 0 with language 0 asks for the supported-language table; if the device returns
        // nothing usable, no other strings are requested.
        byte[] data = stringControlTransfer(usbDevConn, 0, 0);
        if (data == null) {
            return;
        }
        mStringDescriptors.add(data);
        int bestLanguage = getBestLanguage(data, 0);

        data = stringControlTransfer(usbDevConn, mDeviceDescriptor.getManufacturer(), bestLanguage);
        if (data != null) {
            mStringDescriptors.add(data);
        }

        data = stringControlTransfer(usbDevConn, mDeviceDescriptor.getProduct(), bestLanguage);
        if (data != null) {
            mStringDescriptors.add(data);
        }

        data = stringControlTransfer(usbDevConn, mDeviceDescriptor.getSerialNumber(), bestLanguage);
        if (data != null) {
            mStringDescriptors.add(data);
        }
        for (int i = 0; i < mDeviceDescriptor.getConfigDescriptors().size(); i++) {
            CtxUsbConfigDescriptor configDesc = mDeviceDescriptor.getConfigDescriptors().get(i);
            data = stringControlTransfer(usbDevConn, configDesc.getConfiguration(), bestLanguage);
            if (data != null) {
                mStringDescriptors.add(data);
            }
            for (int j = 0; j < configDesc.getInterfaceDescriptors().size(); j++) {
                data = stringControlTransfer(usbDevConn, configDesc.getInterfaceDescriptors().get(j).getInterface(), bestLanguage);
                if (data != null) {
                    mStringDescriptors.add(data);
                }
            }
        }

    }

    /**
     * Gets the configuration descriptor's wiredata
     * @return wiredata of the configuration descriptor, if it exists, else an empty array
     */
    public byte[] getConfigDescriptorWiredata()
    {
        byte[] currentConcatenatedData = new byte[]{};
        // Starts at 1, which skips the first parsed descriptor (the device descriptor in a
        // well-ordered buffer) and joins the rest, unknown descriptors included. With one or no
        // descriptors the result is empty.
        for(int i = 1; i < mDescriptors.size(); i++)
        {
            currentConcatenatedData = combineBytes(currentConcatenatedData, mDescriptors.get(i).getWireData());
        }
        return currentConcatenatedData;
    }

    public CtxUsbInterfaceDescriptor getCurrentInterfaceDescriptor() {
        return mCurrentInterfaceDescriptor;
    }

    public CtxUsbConfigDescriptor getCurrrentConfigDescriptor() {
        return mCurrrentConfigDescriptor;
    }

    public CtxUsbDeviceDescriptor getDeviceDescriptor() {
        return mDeviceDescriptor;
    }


    /**
     * This function returns a particular Endpoint descriptor identified by the endpoint address
     * @param endpointAddress address of the endpoint to be returned
     * @return particular Endpoint descriptor with endpoint address as endpointAddress
     */
    public CtxUsbEndpointDescriptor getEndpointDescriptor(int endpointAddress) {
        CtxUsbEndpointDescriptor endPointDescriptor = null;
        // Linear search that returns the first endpoint whose address equals the argument exactly,
        // or null. There is no 0xff mask here, unlike getInterfaceDescriptor.
        for (int i = 0; i < mDescriptors.size(); i++) {
            if (mDescriptors.get(i).descriptorType == CtxUsbConstants.DESCRIPTORTYPE_ENDPOINT) {
                if (((CtxUsbEndpointDescriptor) mDescriptors.get(i)).getEndpointAddress() == endpointAddress) {
                    endPointDescriptor = (CtxUsbEndpointDescriptor) mDescriptors.get(i);
                    break;
                }
            }
        }
        return endPointDescriptor;
    }

    /**
     * This function searches for and returns a particular Interface descriptor which has an Endpoint descriptor with the address as endpointAddress
     * @param endpointAddress address of the endpoint of interest
     * @return particular Interface descriptor with the required endpoint address
     */
    public CtxUsbInterfaceDescriptor getInterfaceDescriptor(int endpointAddress) {
        CtxUsbInterfaceDescriptor interfaceDescriptor = null;
        for (int i = 0; i < mDescriptors.size(); i++) {
            if (mDescriptors.get(i).descriptorType == CtxUsbConstants.DESCRIPTORTYPE_INTERFACE) {
                CtxUsbInterfaceDescriptor currentInterup = (CtxUsbInterfaceDescriptor) mDescriptors.get(i);
                for (int j = 0; j < currentInterup.getEndpointDescriptors().size(); j++) {
                    // Masking keeps only the low byte, so a sign-extended byte such as -127
                    // (0xFFFFFF81) matches address 0x81.
                    if (currentInterup.getEndpointDescriptors().get(j).getEndpointAddress() == (endpointAddress & 0xff)) {
                        return currentInterup;
                    }
                }

            }
        }
        return interfaceDescriptor;
    }

    /**
     * This function returns a particular Interface descriptor that corresponds to the given interface number
     * @param interfaceNumber number of the interface that must be returned
     * @return a particular Interface descriptor corresponding to the queried interface number
     */
    public CtxUsbInterfaceDescriptor getInterfaceDescriptorFromInterfaceNum(int interfaceNumber) {
        CtxUsbInterfaceDescriptor interfaceDescriptor = null;
        for (int i = 0; i < mDescriptors.size(); i++) {
            // If several interface descriptors share a number, the one parsed first is returned.
            if (mDescriptors.get(i).descriptorType == CtxUsbConstants.DESCRIPTORTYPE_INTERFACE) {
                CtxUsbInterfaceDescriptor currentInterup = (CtxUsbInterfaceDescriptor) mDescriptors.get(i);
                if (currentInterup.getInterfaceNumber() == interfaceNumber) {
                    interfaceDescriptor = currentInterup;
                    break;
                }

            }
        }
        return interfaceDescriptor;
    }

    /**
     *  Gets the String descriptor's wiredata
     * @return wiredata of the string descriptor if it exists else, an empty array
     */
    public byte[] getStringDescriptorWiredata()
    {
        // The result joins all stored entries in list order; a single entry is returned as the
        // same array, not a copy.
        if (mStringDescriptors.size() == 0) {
            return new byte[]{};
        }
        byte[] currentConcatenatedData = mStringDescriptors.get(0);
        for (int i = 1; i < mStringDescriptors.size(); i++) {
            currentConcatenatedData = combineBytes(currentConcatenatedData, mStringDescriptors.get(i));
        }
        return currentConcatenatedData;
    }

    /**
     * Returns the live list, so callers that change it change this parser's state.
     */
    public ArrayList<byte[]> getStringDescriptors() {
        return mStringDescriptors;
    }

    public void parseDescriptors(byte[] descbuf) {
        CtxUsbDescriptor ctxUsbDescriptor;
        UsbDataStream ds = new UsbDataStream(descbuf);
        // Loops until the stream is empty, relying on each buildDescriptor and parseDescriptor
        // pair to read exactly one descriptor. The current-parent fields persist across calls, so
        // a second buffer continues attaching to the last device, configuration and interface.
        while (ds.available() > 0) {
            try {
                ctxUsbDescriptor = buildDescriptor(ds);
            } catch (Exception e) {
                Logger2.error(TAG, "buildDescriptor: ", e);
                // Checked exceptions are rethrown as RuntimeException, so parseDescriptors
                // declares none and stops at the first bad descriptor.
                throw new RuntimeException("Exception while parsing Descriptors " + e);
            }
            if (ctxUsbDescriptor != null) {
                try {
                    ctxUsbDescriptor.parseDescriptor(ds);
                } catch (Exception e) {
                    Logger2.error(TAG, "parseDescriptors: ", e);
                    throw new RuntimeException("Exception while parsing Descriptors " + e);
                } finally {
                    // Runs even when parseDescriptor throws, so a partly parsed descriptor still
                    // enters mDescriptors before the exception propagates.
                    mDescriptors.add(ctxUsbDescriptor);
                }
            }

        }
    }

    public void setmStringDescriptors(ArrayList<byte[]> mStringDescriptors) {
        this.mStringDescriptors = mStringDescriptors;
    }

    public byte[] stringControlTransfer(UsbDeviceConnection usbDevConn, int index, int langID) {
        byte[] data = new byte[256];
        // GET_DESCRIPTOR request for a string descriptor (type 3 in the high byte)
        int bytesReceived = CtxUsbContext.controlTransfer(usbDevConn.getFileDescriptor(), 0x80, 0x6, (0x03 << 8) | index, langID, 0xff, data);
        // Usable length is the smallest of the descriptor's own length byte, the bytes actually
        // received and the buffer size; a failed or empty transfer gives 0.
        int descLength = bytesReceived > 0 ? Math.min(Math.min(data[0] & 0xFF, bytesReceived), data.length) : 0;
        // Fewer than 2 bytes cannot hold even the length and type bytes, so the method returns
        // null.
        if (descLength >= 2) {
            // Drops the 2-byte length and type header and prepends a 5-byte header of index, a
            // 2-byte zero and the 2-byte payload length. For example, a 10-byte descriptor becomes
            // 13 bytes with a payload length of 8.
            int trimmedDataSize = 5 + descLength - 2;
            byte[] trimmedData = new byte[trimmedDataSize];
            int currDataIdx = 2;
            int destDataIdx = 0;
            // The index is cast to one byte, so only its low 8 bits are kept.
            trimmedData[destDataIdx++] = (byte) index;
            ArrayWriter.writeInt2(trimmedData, destDataIdx, 0);
            destDataIdx += 2;
            ArrayWriter.writeInt2(trimmedData, destDataIdx, descLength - 2);
            destDataIdx += 2;
            while (currDataIdx < descLength) {
                trimmedData[destDataIdx++] = data[currDataIdx++];
            }
            data = trimmedData;
        } else data = null;
        return data;
    }


}
