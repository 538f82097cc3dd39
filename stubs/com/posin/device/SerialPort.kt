/*
 * Stand-in for the board SDK's serial port, which drives the UART through the maker's native
 * service. It opens the device node once for reading and writing; the line settings in the
 * configuration are left as the device already has them.
 */
package com.posin.device

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile

class SerialPort private constructor(private val device: RandomAccessFile) {
    val inputStream: InputStream = FileInputStream(device.fd)
    val outputStream: OutputStream = FileOutputStream(device.fd)

    fun close() = device.close()

    companion object {
        @JvmStatic
        fun open(configuration: SerialPortConfiguration, exclusive: Boolean): SerialPort =
            SerialPort(RandomAccessFile(configuration.path, "rw"))
    }
}
