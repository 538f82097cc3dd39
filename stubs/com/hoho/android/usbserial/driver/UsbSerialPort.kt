/*
 * Stand-in for usb-serial-for-android's serial port (not served here). It claims the device's
 * interface that has bulk IN and OUT endpoints and moves data with bulk transfers. Line settings
 * and the DTR/RTS lines are sent as the standard CDC-ACM class requests (SET_LINE_CODING,
 * SET_CONTROL_LINE_STATE); chip-specific vendor requests are not reproduced.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

class UsbSerialPort(val device: UsbDevice) {
    private var connection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var readEndpoint: UsbEndpoint? = null
    private var writeEndpoint: UsbEndpoint? = null

    var dtr: Boolean = false
        set(value) { field = value; setControlLines() }
    var rts: Boolean = false
        set(value) { field = value; setControlLines() }

    fun open(connection: UsbDeviceConnection) {
        if (this.connection != null) throw IOException("Already open")
        for (index in 0 until device.interfaceCount) {
            val candidate = device.getInterface(index)
            val endpoints = (0 until candidate.endpointCount).map(candidate::getEndpoint)
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val input = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: continue
            val output = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: continue
            if (!connection.claimInterface(candidate, true)) throw IOException("Could not claim interface ${candidate.id}")
            usbInterface = candidate
            readEndpoint = input
            writeEndpoint = output
            this.connection = connection
            return
        }
        throw IOException("No bulk IN and OUT endpoints on ${device.deviceName}")
    }

    /** stopBits 1, 2 or 3 for 1.5; parity 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        // Only the stop bits are checked here. The library's drivers also reject a baud rate that
        // is not positive, or data bits outside 5 to 8, with an IllegalArgumentException. This
        // stub packs any value into the seven-byte line coding.
        val stopCode = when (stopBits) { 1 -> 0; 3 -> 1; 2 -> 2; else -> throw IllegalArgumentException("Bad stop bits $stopBits") }
        val coding = byteArrayOf(
            baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
            stopCode.toByte(), parity.toByte(), dataBits.toByte(),
        )
        control(SET_LINE_CODING, 0, coding)
    }

    /** Returns the number of bytes read, or 0 when nothing arrived within the timeout. */
    fun read(buffer: ByteArray, timeout: Int): Int {
        val open = connection ?: throw IOException("Port not open")
        val count = open.bulkTransfer(readEndpoint, buffer, buffer.size, timeout)
        return if (count < 0) 0 else count
    }

    fun write(bytes: ByteArray, timeout: Int) {
        val open = connection ?: throw IOException("Port not open")
        var offset = 0
        while (offset < bytes.size) {
            val count = open.bulkTransfer(writeEndpoint, bytes, offset, bytes.size - offset, timeout)
            // A zero or negative transfer count gives a plain IOException in this stub, while the
            // library reports a write timeout with its SerialTimeoutException.
            if (count <= 0) throw IOException("Write failed after $offset of ${bytes.size} bytes")
            offset += count
        }
    }

    fun close() {
        val open = connection ?: throw IOException("Already closed")
        connection = null
        usbInterface?.let(open::releaseInterface)
        open.close()
    }

    private fun setControlLines() = control(SET_CONTROL_LINE_STATE, (if (dtr) 1 else 0) or (if (rts) 2 else 0), null)

    private fun control(request: Int, value: Int, data: ByteArray?) {
        val open = connection ?: throw IOException("Port not open")
        val result = open.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, request, value, usbInterface!!.id, data, data?.size ?: 0, 1000)
        if (result < 0) throw IOException("Control request $request failed")
    }

    private companion object {
        const val REQUEST_TYPE_CLASS_INTERFACE = 0x21
        const val SET_LINE_CODING = 0x20
        const val SET_CONTROL_LINE_STATE = 0x22
    }
}
