/*
 * Stand-in for usb-serial-for-android (not served here): maps USB vendor and product ids to the
 * driver class that serves them.
 */
package com.hoho.android.usbserial.driver

class ProbeTable {
    private val products = HashMap<Pair<Int, Int>, Class<out UsbSerialDriver>>()

    fun addProduct(vendorId: Int, productId: Int, driverClass: Class<out UsbSerialDriver>): ProbeTable {
        products[vendorId to productId] = driverClass
        return this
    }

    fun findDriver(vendorId: Int, productId: Int): Class<out UsbSerialDriver>? = products[vendorId to productId]
}
