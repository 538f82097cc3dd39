/*
 * Plain JUnit tests, with no Robolectric runner, for three serial helpers. They check how
 * SerialEndpointResolver pairs kernel tty nodes with USB host ports and chooses how to open each
 * endpoint. They check how HexCommandParser turns text into bytes or into error codes. They check
 * how ScaleProtocolEngine frames scale data that arrives in arbitrary chunks, skips junk and
 * settles on a protocol in auto mode. Each test builds its inputs directly, so the expected values
 * are the rules these classes must keep.
 */
package com.elvano.smartscale.sdk

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import com.elvano.smartscale.sdk.protocol.ScaleProtocolEngine
import org.junit.Test

class SerialRulesTest {
    /**
     * Builds a USB host port whose third field reads "Port <deviceId>"; the display names asserted
     * below show that text after the node path.
     */
    private fun port(deviceId: Int, name: String, vendorId: Int, productId: Int) =
        UsbHostPortDescriptor(deviceId, name, "Port $deviceId", vendorId, productId, 0)

    @Test
    fun mergePairsByIdsThenByPositionAndKeepsTheRestApart() {
        val endpoints = SerialEndpointResolver.merge(
            listOf(
                SerialDeviceNode("/dev/ttyS1"),
                SerialDeviceNode("/dev/ttyUSB0", 0x1a86, 0x7523),
                SerialDeviceNode("/dev/ttyACM0"),
                SerialDeviceNode("/dev/ttyAMA0"),
            ),
            listOf(port(7, "/dev/bus/usb/001/007", 0x1a86, 0x7523), port(3, "/dev/bus/usb/001/003", 0x0403, 0x6001)),
        )
        // Expected pairing: ttyUSB0 pairs with port 7 because their vendor and product ids match.
        // Port 3 then takes ttyACM0, which has no ids. ttyS1 stays a node-only endpoint.
        // /dev/ttyAMA0 appears in no endpoint at all.
        assertEquals(
            listOf(
                "usb:3:0" to "/dev/ttyACM0 - Port 3",
                "usb:7:0" to "/dev/ttyUSB0 - Port 7",
                "node:/dev/ttyS1" to "/dev/ttyS1",
            ),
            endpoints.map { it.id to it.displayName },
        )
        // Here two ports are left with only one node that has no ids, and the test expects no
        // pairing by position. The node is listed first, then the ports by device id.
        val unpaired = SerialEndpointResolver.merge(listOf(SerialDeviceNode("/dev/ttyUSB1")), listOf(port(9, "/dev/bus/usb/001/009", 1, 2), port(3, "/dev/bus/usb/001/003", 1, 2)))
        assertEquals(listOf("node:/dev/ttyUSB1", "usb:3:0", "usb:9:0"), unpaired.map { it.id })
        // A node named ttyUSB still opens over the USB host route even though no port was paired
        // with it. The ttyS1 node opens as a board UART.
        assertEquals(SerialOpenRoute.USB_HOST, SerialEndpointResolver.openRoute(unpaired[0]))
        assertEquals(SerialOpenRoute.BOARD_UART, SerialEndpointResolver.openRoute(endpoints[2]))
        assertThrows(IllegalArgumentException::class.java) {
            // Changing only the path of the ttyS1 node endpoint to a ttyUSB path must make
            // openRoute throw.
            SerialEndpointResolver.openRoute(endpoints[2].copy(path = "/dev/ttyUSB1"))
        }
    }

    @Test
    fun hexCommandsNeedTwoDigitsPerByte() {
        // Tokens may be split by spaces, tabs or commas, may carry a 0x prefix and may use either
        // case. ff becomes the signed byte -1.
        assertArrayEquals(byteArrayOf(0x1A, -1, 2), HexCommandParser.parse(" 0x1A, ff\t02 ").data)
        assertEquals("HEX_COMMAND_EMPTY", HexCommandParser.parse(" , ").code)
        // One single-digit token fails the whole command. Positions count from 1, so "3", the
        // second token, is reported at position 2.
        val invalid = HexCommandParser.parse("0A 3 FF")
        assertEquals("HEX_COMMAND_INVALID", invalid.code)
        assertEquals("Invalid hexadecimal byte at position 2: 3", invalid.message)
        // The non-hex digit G after the prefix makes the token invalid.
        assertEquals("HEX_COMMAND_INVALID", HexCommandParser.parse("0xG1").code)
    }

    @Test
    fun engineResyncsWaitsForPartialFramesAndSettlesAutoOnTwoInARow() {
        // A P00 frame as built here: eight ASCII characters, one status byte and CR LF. The status
        // byte 0x05 decodes below to stable and tare set, with zero and overload clear.
        val p00 = "+ 12.345".toByteArray() + byteArrayOf(0x05, 0x0D, 0x0A)
        val fixed = ScaleProtocolEngine(SerialProtocol.P00)
        // The two junk bytes must be skipped. The first five frame bytes alone give no event yet,
        // because the engine waits for the rest.
        assertEquals(emptyList<WeightEvent>(), fixed.append("xy".toByteArray() + p00.copyOf(5)))
        // The remaining six bytes complete the frame and must give exactly one event.
        val event = fixed.append(p00.copyOfRange(5, p00.size)).single()
        assertEquals(listOf(12.345, true, false, true, false), listOf(event.weightKg, event.stable, event.zero, event.tare, event.overload))
        // rawHex covers the frame only, without the skipped "xy".
        assertEquals(p00.toHex(), event.rawHex)
        // Eight P03-like bytes ending in '=' that are no number are dropped, not waited on.
        assertEquals(listOf(12.345), ScaleProtocolEngine().append("1.2.3.4=".toByteArray() + p00).map { it.weightKg })

        val p02Body = "+0012342".toByteArray()
        // A P02 frame: STX, then the eight body bytes, then the XOR of all body bytes as two
        // uppercase hex digits, then ETX.
        val p02 = byteArrayOf(0x02) + p02Body + "%02X".format(p02Body.fold(0) { x, b -> x xor b.toInt() }).toByteArray() + byteArrayOf(0x03)
        val auto = ScaleProtocolEngine()
        // An engine with no fixed protocol decodes each frame by its own shape, so one chunk
        // yields a P02 event followed by a P00 event.
        assertEquals(listOf(SerialProtocol.P02, SerialProtocol.P00), auto.append(p02 + p00).map { it.protocol })
        // Two different protocols in a row do not settle detection, and without a settled protocol
        // there is no zero command.
        assertNull(auto.detectedProtocol)
        assertNull(auto.command(zero = true))
        auto.append(p00)
        // A second P00 frame directly after the first settles auto-detection on P00.
        assertEquals(SerialProtocol.P00, auto.detectedProtocol)
        // Once detection is settled, P02 frames yield no events, and the zero command is the
        // single byte 0xFD.
        assertEquals(emptyList<WeightEvent>(), auto.append(p02))
        assertArrayEquals(byteArrayOf(0xFD.toByte()), auto.command(zero = true))
    }
}
