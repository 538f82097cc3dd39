/*
 * Stand-in for the board SDK's serial port, which drives the UART through the maker's native
 * service. It opens the device node once for reading and writing; the line settings in the
 * configuration are left as the device already has them. Reads go through the node's
 * FileChannel, so close from another thread ends a pending read with an exception; writes go
 * straight to the file descriptor, so a command leaves while a read waits.
 */
package com.posin.device

import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.channels.Channels

class SerialPort private constructor(private val device: RandomAccessFile) {
    val inputStream: InputStream = Channels.newInputStream(device.channel)
    val outputStream: OutputStream = FileOutputStream(device.fd)

    fun close() = device.close()

    companion object {
        @JvmStatic
        fun open(configuration: SerialPortConfiguration, exclusive: Boolean): SerialPort =
            SerialPort(RandomAccessFile(configuration.path, "rw"))
    }
}
