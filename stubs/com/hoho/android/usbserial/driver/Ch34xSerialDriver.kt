/*
 * Stand-in for usb-serial-for-android's CH34x driver (not served here): one port on the device's
 * bulk endpoints. The chip's vendor requests are not reproduced; see UsbSerialPort.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

class Ch34xSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(UsbSerialPort(device))
}
