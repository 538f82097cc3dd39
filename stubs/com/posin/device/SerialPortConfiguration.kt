/*
 * Stand-in for the board SDK's serial line settings: parity 0 none, 1 odd, 2 even; stop bits 1,
 * 2, or 3 for 1.5; flow control 0 none.
 */
package com.posin.device

class SerialPortConfiguration(
    val path: String,
    val baudRate: Int,
    val dataBits: Int,
    val parity: Int,
    val stopBits: Int,
    val flowControl: Int,
)
