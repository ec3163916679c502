package com.pelvaro.client.module.vd.usb.USBDevice;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;
import com.pelvaro.client.module.vd.usb.USBDescriptor.CtxUsbDescriptorParser;
import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;

import java.util.concurrent.ConcurrentHashMap;

import app.logging2.Logger2;

/**
 * A device this client has opened for redirection, keyed by the device id it was announced with:
 * the platform device, its open connection, its parsed descriptors and its redirect state.
 */
public class CtxUsbDevice {
    private static final ConcurrentHashMap<Integer, CtxUsbDevice> DEVICES = new ConcurrentHashMap<>();

    private final UsbDevice usbDevice;
    private final UsbDeviceConnection connection;
    private CtxUsbDescriptorParser descriptors;
    private volatile USBRedirectState redirectState = USBRedirectState.UNSET;

    private CtxUsbDevice(UsbDevice usbDevice, UsbDeviceConnection connection) {
        this.usbDevice = usbDevice;
        this.connection = connection;
    }

    public static void addDevicetoList(int deviceId, UsbDevice usbDevice, UsbDeviceConnection connection) {
        DEVICES.put(deviceId, new CtxUsbDevice(usbDevice, connection));
    }

    public static CtxUsbDevice getDeviceForID(int deviceId) {
        return DEVICES.get(deviceId);
    }

    /**
     * Forgets the device and closes its connection.
     */
    public static void cleanUpAndRemoveDevice(int deviceId) {
        CtxUsbDevice device = DEVICES.remove(deviceId);
        if (device != null && device.connection != null) {
            CtxUsbContext.tryCloseConnection(device.connection);
        }
    }

    /**
     * The host's answer to a stop request: status 0 means it released the device, which is then
     * cleaned up here.
     */
    public static void deviceStopResponse(int deviceId, int status) {
        Logger2.info("CtxUsb", "Stop device response for device " + deviceId + " status " + status);
        if (status == 0) {
            cleanUpAndRemoveDevice(deviceId);
        }
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    public CtxUsbDescriptorParser getDescriptors() {
        return descriptors;
    }

    public void setDescriptors(CtxUsbDescriptorParser descriptors) {
        this.descriptors = descriptors;
    }

    public void setRedirectState(USBRedirectState redirectState) {
        this.redirectState = redirectState;
    }
}
