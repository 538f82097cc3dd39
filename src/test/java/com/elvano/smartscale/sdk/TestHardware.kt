/*
 * Shared Robolectric test hardware for the SDK tests. ShadowUsbLink replaces UsbDeviceConnection
 * and acts as the device end of every USB link. attachUsb registers a fake USB device with the
 * shadow UsbManager. waitFor polls while running the main looper. The shadow keeps its queue, its
 * sent buffer and its request log in a companion object, so every connection in the process shares
 * them and tests must call reset before use. A test puts device bytes into incoming, lets the SDK
 * read them through bulkTransfer, and then inspects sentBytes and requests.
 */
package com.elvano.smartscale.sdk

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The far end of every USB link in a test: bytes the device sends, and bytes it was sent. */
@Implements(UsbDeviceConnection::class)
class ShadowUsbLink {
    /**
     * Claiming and releasing an interface always succeed here, so interface ownership never blocks
     * SDK setup in tests.
     */
    @Implementation
    fun claimInterface(usbInterface: UsbInterface, force: Boolean) = true

    @Implementation
    fun releaseInterface(usbInterface: UsbInterface) = true

    /**
     * No data moves through the buffer. Only the request code is logged, and the full length is
     * reported as transferred.
     */
    @Implementation
    fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        synchronized(requests) { requests += request }
        return length
    }

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        // OUT transfers are appended to the shared sent buffer and always report the whole length
        // as written.
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            synchronized(sent) { sent.write(buffer, offset, length) }
            return length
        }
        // IN transfers wait up to the timeout for one queued chunk, and return -1 if none arrives.
        // Each call returns at most one chunk, so bytes put in one array arrive in one read.
        val chunk = incoming.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        chunk.copyInto(buffer, offset)
        return chunk.size
    }

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    fun close() {}

    companion object {
        /**
         * Shared by every connection and every test in the process. Tests feed the SDK from
         * another thread, which is why sent and requests are only touched under their own locks.
         */
        val incoming = LinkedBlockingQueue<ByteArray>()
        val sent = ByteArrayOutputStream()
        val requests = mutableListOf<Int>()

        /**
         * Clears all three, since companion state outlives each test and would otherwise leak
         * bytes into the next one.
         */
        fun reset() { incoming.clear(); synchronized(sent) { sent.reset() }; synchronized(requests) { requests.clear() } }
        fun sentBytes(): ByteArray = synchronized(sent) { sent.toByteArray() }
    }
}

val app: Context get() = RuntimeEnvironment.getApplication()

/** A USB device with one interface of the given class holding a bulk IN and a bulk OUT endpoint. */
fun attachUsb(name: String, vendorId: Int, productId: Int, interfaceClass: Int, permitted: Boolean): UsbDevice {
    // Endpoint address 0x81 has the direction bit set, making it IN, and 0x02 does not, making it
    // OUT. bulkTransfer above relies on this to tell reads from writes.
    val usbInterface = UsbInterface(0, 0, "data", interfaceClass, 0, 0).apply {
        setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        ))
    }
    val configuration = UsbConfiguration(1, "default", 0, 50).apply { setInterfaces(arrayOf(usbInterface)) }
    val device = UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Maker", "Test device", "1.0",
        arrayOf(configuration), "SN1", false, false, false, false, false)
        .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "SN1" })
    // permitted sets whether the shadow UsbManager already reports permission. Passing false lets
    // a test drive the permission request itself.
    shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permitted)
    return device
}

/** Runs the main looper until the condition holds, failing after five seconds. */
fun waitFor(what: String, condition: () -> Boolean) {
    // Each 10 ms round first idles the main looper so posted callbacks run, then checks the
    // condition. Wall-clock time, not looper time, bounds the whole wait.
    val deadline = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("Timed out waiting for $what")
}
