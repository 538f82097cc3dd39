/*
 * Stand-in for usb-serial-for-android (not served here): finds the attached USB devices whose ids
 * are in the probe table and builds their drivers. The default table knows the common CH340 and
 * CH341 ids.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbManager

class UsbSerialProber(private val probeTable: ProbeTable) {
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.mapNotNull { device ->
            probeTable.findDriver(device.vendorId, device.productId)
                ?.getConstructor(android.hardware.usb.UsbDevice::class.java)
                ?.newInstance(device)
        }

    companion object {
        @JvmStatic
        fun getDefaultProber() = UsbSerialProber(
            ProbeTable()
                .addProduct(0x1a86, 0x7523, Ch34xSerialDriver::class.java)
                .addProduct(0x1a86, 0x5523, Ch34xSerialDriver::class.java),
        )
    }
}
