/*
 * Stand-in for the board SDK's serial port finder: reads the serial drivers from
 * /proc/tty/drivers and lists the /dev nodes that belong to them.
 */
package com.posin.device

import java.io.File

class SerialPortFinder private constructor() {
    val allDevicesPath: Array<String>?
        get() {
            val drivers = runCatching { File("/proc/tty/drivers").readLines() }.getOrNull() ?: return null
            // Each line is: driver name, device path prefix, major number, minor range, type.
            val prefixes = drivers.map { it.trim().split(Regex("\\s+")) }
                .filter { it.size >= 5 && it.last() == "serial" }
                .map { it[1] }
            return File("/dev").listFiles().orEmpty()
                .map { it.absolutePath }
                .filter { path -> prefixes.any { path.startsWith(it) && path.length > it.length } }
                .sorted()
                .toTypedArray()
        }

    companion object {
        @JvmStatic
        fun newInstance() = SerialPortFinder()
    }
}
