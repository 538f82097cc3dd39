/*
 * Holds the printer layer's shared state: an application context saved by init, an executor that
 * posts listener callbacks to the main thread, and one daemon thread for port work. getUsbDevices
 * scans the attached devices for a printer-class interface and returns their device names, which
 * are the keys UsbPort.openPort looks up. createDevice turns a device type into a new connection,
 * a UsbPort built on the saved context or a SerialPort2. init must therefore run before any USB
 * connection is created.
 */
package net.posprinter;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.posprinter.port.SerialPort2;
import net.posprinter.port.UsbPort;

/**
 * Entry point of the printer library: lists USB printers and creates connections by device type.
 */
public final class POSConnect {
    /**
     * Also the value UsbPort.getConnectType reports, matching the "1 for USB" rule in
     * IDeviceConnection.
     */
    public static final int DEVICE_TYPE_USB = 1;
    public static final int DEVICE_TYPE_SERIAL = 4;
    /**
     * Fixed notice that GetCopyRight returns unchanged.
     */
    private static final String COPYRIGHT =
            "SmartScale printer port layer (net.posprinter), USB and serial label printing for the SmartScale hardware SDK. "
                    + "Copyright Elvano. All rights reserved.";

    /** Runs listener callbacks on the main thread. */
    public static final Executor mainThreadExecutor = command -> new Handler(Looper.getMainLooper()).post(command);
    /** One background thread, so opening, reading and closing a port run in the order asked. */
    public static final ExecutorService backgroundThreadExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "posprinter-background");
        // Daemon, so an idle port thread does not keep the process alive.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Null until init runs; only the USB branch of createDevice reads it.
     */
    private static Context appContext;

    private POSConnect() {
    }

    public static void init(Context context) {
        // Keeps the application context, not the caller's, so a passed Activity is not held for
        // the process lifetime.
        appContext = context.getApplicationContext();
    }

    /** Device names of the attached USB devices that have a printer-class interface. */
    public static List<String> getUsbDevices(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<String> names = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                // Any one printer-class interface qualifies a device, even when its other
                // interfaces are of other classes.
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    names.add(device.getDeviceName());
                    // Stops at the first match, so a device with several printer interfaces is
                    // listed once.
                    break;
                }
            }
        }
        return names;
    }

    public static IDeviceConnection createDevice(int deviceType) {
        switch (deviceType) {
            case DEVICE_TYPE_USB:
                // Fails fast here rather than building a UsbPort that has no context to reach
                // UsbManager.
                if (appContext == null) throw new IllegalStateException("POSConnect.init must be called first");
                return new UsbPort(appContext);
            case DEVICE_TYPE_SERIAL:
                // Serial ports are created without a context.
                return new SerialPort2();
            default:
                // Any other value, 0 included, is rejected rather than mapped to a default.
                throw new IllegalArgumentException("Unsupported device type " + deviceType);
        }
    }

    public static String GetCopyRight() {
        return COPYRIGHT;
    }
}
