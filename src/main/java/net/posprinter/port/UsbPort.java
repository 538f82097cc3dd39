/*
 * USB implementation of BasePort. openPort takes a USB device name as listed by
 * POSConnect.getUsbDevices, claims the device's first interface that has a bulk OUT endpoint, and
 * moves data with bulk transfers. Without USB permission it asks the system for it and reports
 * OpenPortRequestPermission; the caller connects again once it is granted.
 */
package net.posprinter.port;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import net.posprinter.POSConnect;
import net.posprinter.result.PortResult;
import net.posprinter.result.PortStatus;
import net.posprinter.util.Logger;

/**
 * Holds at most one device at a time: the fields below are filled by a successful openPort and
 * emptied again by closePort.
 */
public class UsbPort extends BasePort {
    /**
     * Bound on each bulk write; a printer that stops taking data fails the write after 3 seconds.
     */
    private static final int TIMEOUT_MS = 3000;
    /**
     * Short read bound, so a poll of a silent printer returns an empty array after about 0.1
     * seconds instead of blocking the port thread.
     */
    private static final int READ_TIMEOUT_MS = 100;
    private final Context context;
    private UsbDeviceConnection connection;
    private UsbInterface claimed;
    private UsbEndpoint out;
    private UsbEndpoint in;

    public UsbPort(Context context) {
        this.context = context;
    }

    @Override
    public PortResult openPort(String deviceName) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = manager.getDeviceList().get(deviceName);
        if (device == null) return new PortResult(PortStatus.OpenPortFailed, "USB device not found: " + deviceName);
        // Without permission nothing is claimed; the request's answer arrives later as a
        // broadcast, and openPort has to be called again.
        if (!manager.hasPermission(device)) {
            // The action is prefixed with the package name and the intent is limited to this
            // package, so only this app receives the reply.
            Intent intent = new Intent(context.getPackageName() + ".posprinter.USB_PERMISSION").setPackage(context.getPackageName());
            // The device id as request code gives each device its own PendingIntent; FLAG_MUTABLE
            // lets the system add the grant extra to the reply.
            manager.requestPermission(device, PendingIntent.getBroadcast(context, device.getDeviceId(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            return new PortResult(PortStatus.OpenPortRequestPermission, "USB permission requested");
        }
        // Scans interfaces in order and stops at the first one that has a bulk OUT endpoint;
        // control and interrupt endpoints are ignored.
        for (int i = 0; i < device.getInterfaceCount() && out == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            UsbEndpoint bulkIn = null;
            UsbEndpoint bulkOut = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                // Any bulk endpoint that is not OUT is taken as IN; with several of one direction,
                // the last one seen wins.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) bulkOut = endpoint;
                else bulkIn = endpoint;
            }
            // An interface with only bulk IN endpoints is passed over, because writing needs an
            // OUT endpoint.
            if (bulkOut != null) {
                claimed = candidate;
                out = bulkOut;
                in = bulkIn;
            }
        }
        if (out == null) return new PortResult(PortStatus.OpenPortFailed, "USB device has no bulk OUT endpoint");
        connection = manager.openDevice(device);
        // force true lets the claim detach a kernel driver bound to the interface.
        if (connection == null || !connection.claimInterface(claimed, true)) {
            // Releases the half-open connection and clears the endpoints, so a later attempt
            // starts from empty state.
            closePort();
            return new PortResult(PortStatus.OpenPortFailed, "Unable to open USB device " + deviceName);
        }
        opened = true;
        return new PortResult(PortStatus.OpenPortSuccess, "Open USB port success !\n");
    }

    @Override
    public PortResult writeBytes(byte[] data, int offset, int count) {
        if (!opened) return new PortResult(PortStatus.WriteDataFailed, "USB port was closed !\n");
        // bulkTransfer returns the number of bytes moved or a negative value on error or timeout.
        int written = connection.bulkTransfer(out, data, offset, count, TIMEOUT_MS);
        if (written < 0) {
            Logger.logWithTag("UsbPort", "bulkTransfer failed");
            return new PortResult(PortStatus.WriteDataFailed, "USB write failed");
        }
        // The reported length is what the transfer moved, which can be less than count.
        return new PortResult(PortStatus.WriteDataSuccess, "Send " + written + " bytes .\n", written);
    }

    @Override
    public void closePort() {
        // Cleared first, so writes and reads fail at once even while the connection is being torn
        // down.
        opened = false;
        if (connection != null) {
            // The interface is released before the connection is closed.
            if (claimed != null) connection.releaseInterface(claimed);
            connection.close();
        }
        connection = null;
        claimed = null;
        out = null;
        in = null;
    }

    @Override
    public PortResult readPacket() {
        // Maps readAvailable's three outcomes: null means closed, an empty array means no data,
        // anything else is returned with its length.
        byte[] data = readAvailable();
        if (data == null) return new PortResult(PortStatus.ReadDataFailed, "USB port was close !\n");
        if (data.length == 0) return new PortResult(PortStatus.ReadDataFailed, "NO DATA");
        PortResult result = new PortResult(PortStatus.ReadDataSuccess, "Read " + data.length + " bytes .\n", data.length);
        result.setData(data);
        return result;
    }

    @Override
    public byte[] readAvailable() {
        if (!opened) return null;
        if (in == null) return new byte[]{};
        // At least 64 bytes; an endpoint with a 512-byte max packet gets a 512-byte buffer.
        byte[] buffer = new byte[Math.max(64, in.getMaxPacketSize())];
        int count = connection.bulkTransfer(in, buffer, buffer.length, READ_TIMEOUT_MS);
        // A timeout or error gives an empty array; otherwise the copy is trimmed, so 5 bytes read
        // into a 64-byte buffer come back as a 5-byte array.
        return count > 0 ? Arrays.copyOf(buffer, count) : new byte[]{};
    }

    @Override
    public int getConnectType() {
        return POSConnect.DEVICE_TYPE_USB;
    }

    @Override
    public boolean isConnect() {
        return opened;
    }
}
