/*
 * Robolectric tests of SmartScaleHardwareSdk's serial scale path over a shadowed USB serial
 * device. Endpoints are listed, then opened with a SerialConfig, and the tests check USB
 * permission handling, weight parsing for each protocol and commands sent to the scale. They also
 * cover validation of line settings and the SDK_RELEASED guard. ShadowUsbLink records control
 * requests and written bytes, and its incoming queue feeds bytes to the sdk. Listener events go
 * into lists the tests poll with waitFor.
 */
package com.elvano.smartscale.sdk

import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLink::class])
class SerialJobsTest {
    /**
     * Synchronized, because events arrive asynchronously while the test thread is reading the
     * lists.
     */
    private val weights = Collections.synchronizedList(mutableListOf<WeightEvent>())
    private val raw = Collections.synchronizedList(mutableListOf<RawSerialEvent>())
    private val states = Collections.synchronizedList(mutableListOf<SerialState>())
    private lateinit var sdk: SmartScaleHardwareSdk

    @Before
    fun setUp() {
        ShadowUsbLink.reset()
        // Listeners are set on a fresh sdk after the reset, so each test sees only its own events.
        sdk = SmartScaleHardwareSdk(app)
        sdk.setWeightListener { weights += it }
        sdk.setRawDataListener { raw += it }
        sdk.setSerialStateListener { states += it }
    }

    @After
    fun tearDown() = sdk.release()

    /**
     * 9600 baud, 8 data bits, 1 stop bit, no parity and no flow control; tests vary only the
     * endpoint and protocol, or copy and change one field.
     */
    private fun config(id: String, protocol: SerialProtocol) =
        SerialConfig(id, 9600, 8, 1f, SerialParity.NONE, SerialFlowControl.NONE, protocol)

    /**
     * Attaches one USB serial device with the given permission and picks its single USB_SERIAL
     * endpoint from the listing.
     */
    private fun usbEndpoint(permitted: Boolean): SerialEndpoint {
        attachUsb("/dev/bus/usb/001/002", 0x1a86, 0x7523, UsbConstants.USB_CLASS_VENDOR_SPEC, permitted)
        return sdk.listSerialEndpoints().data!!.single { it.transport == SerialTransportType.USB_SERIAL }
    }

    /**
     * Reads the id of the only attached USB device, which is part of the USB endpoint id.
     */
    private fun usbDeviceId() = app.getSystemService(UsbManager::class.java).deviceList.values.single().deviceId

    /**
     * Sends the permission reply the sdk listens for: a package-scoped action, delivered only to
     * this package, with the grant flag as an extra.
     */
    private fun permissionReply(granted: Boolean) = app.sendBroadcast(
        Intent("${app.packageName}.smartscale.USB_SERIAL_PERMISSION").setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted),
    )

    /**
     * Everything written so far, as uppercase hex separated by spaces, the form the assertions
     * compare.
     */
    private fun sent() = ShadowUsbLink.sentBytes().toHex()

    @Test
    fun listsBoardUartNodesAndUsbPorts() {
        val endpoints = usbEndpoint(permitted = true).let { sdk.listSerialEndpoints().data!! }
        // The USB endpoint is listed first, with id "usb:<deviceId>:0", its device path, its
        // vendor and product ids and index 0.
        assertEquals(SerialEndpoint("usb:${usbDeviceId()}:0", "Test device", SerialTransportType.USB_SERIAL, "/dev/bus/usb/001/002", 0x1a86, 0x7523, 0), endpoints.first())
        // Board UARTs are expected to mirror the /dev/ttyS<n> nodes present on the host, each with
        // id "node:/dev/ttyS<n>".
        val boardNodes = File("/dev").list().orEmpty().filter { Regex("ttyS\\d+").matches(it) }.map { "node:/dev/$it" }.sorted()
        assertEquals(boardNodes, endpoints.filter { it.transport == SerialTransportType.BOARD_UART }.map { it.id }.sorted())
        // A node id that is not listed is refused as not found before any open is tried.
        assertEquals("SERIAL_ENDPOINT_NOT_FOUND", sdk.openSerial(config("node:/dev/ttyS99", SerialProtocol.AUTO)).code)
    }

    @Test
    fun usbPermissionIsAskedThenGrantedOrDenied() {
        val endpoint = usbEndpoint(permitted = false)
        // Opening without permission fails and records the same code as the serial state's error.
        assertEquals("USB_PERMISSION_REQUIRED", sdk.openSerial(config(endpoint.id, SerialProtocol.P00)).code)
        assertEquals("USB_PERMISSION_REQUIRED", sdk.getSerialState().errorCode)
        val results = mutableListOf<SdkResult<Unit>>()
        sdk.requestUsbSerialPermission(endpoint.id) { results += it }
        // A second request while one is pending is answered at once with
        // USB_PERMISSION_IN_PROGRESS, which is why that code comes first in the list.
        sdk.requestUsbSerialPermission(endpoint.id) { results += it }
        // One denial answers the pending first request with USB_PERMISSION_DENIED.
        permissionReply(granted = false)
        waitFor("denial") { results.size == 2 }
        assertEquals(listOf("USB_PERMISSION_IN_PROGRESS", "USB_PERMISSION_DENIED"), results.map { it.code })
        sdk.requestUsbSerialPermission(endpoint.id) { results += it }
        permissionReply(granted = true)
        waitFor("grant") { results.size == 3 }
        assertTrue(results[2].ok)
        // An unknown endpoint is answered straight away, so results[3] is read without waiting.
        sdk.requestUsbSerialPermission("node:/dev/ttyUSB9") { results += it }
        assertEquals("SERIAL_ENDPOINT_NOT_FOUND", results[3].code)
    }

    @Test
    fun usbSerialCarriesWeightsCommandsAndRawBytes() {
        val endpoint = usbEndpoint(permitted = true)
        val opened = sdk.openSerial(config(endpoint.id, SerialProtocol.P00))
        assertEquals(SerialConnectionState.CONNECTED, opened.data!!.state)
        // Opening issues these three control requests in this order.
        assertEquals(listOf(0x20, 0x22, 0x22), ShadowUsbLink.requests)
        // A P00 frame: sign, padded weight text, then bytes 03 0D 0A.
        ShadowUsbLink.incoming.put("+  1.234".toByteArray() + byteArrayOf(0x03, 0x0D, 0x0A))
        waitFor("weight") { weights.isNotEmpty() && raw.isNotEmpty() }
        with(weights.single()) {
            assertEquals(1.234, weightKg!!, 1e-9)
            assertEquals(true, stable); assertEquals(true, zero); assertEquals(false, tare)
            // rawHex is the whole received frame in order, the trailing control bytes included.
            assertEquals("2B 20 20 31 2E 32 33 34 03 0D 0A", rawHex)
        }
        assertEquals(SerialDirection.RX, raw.single().direction)
        assertTrue(sdk.zero().ok)
        // "0x1B, 70" parses to bytes 1B 70, so a bare "70" is read as hex.
        assertTrue(sdk.sendRaw(HexCommandParser.parse("0x1B, 70").data!!).ok)
        // zero() wrote FD first, then sendRaw added 1B 70 to the same recorded stream.
        assertEquals("FD 1B 70", sent())
        // Sequence numbers run across directions: the received frame is 1, the zero command 2 and
        // the raw send 3.
        assertEquals(listOf(2L, 3L), raw.drop(1).map { it.sequence })
        assertTrue(sdk.closeSerial().ok)
        assertEquals(SerialConnectionState.DISCONNECTED, states.last().state)
        // After closeSerial, scale commands are refused as not connected.
        assertEquals("SERIAL_NOT_CONNECTED", sdk.tare().code)
    }

    @Test
    fun eachProtocolParsesItsFramesAndAutoSettlesOnOne() {
        val endpoint = usbEndpoint(permitted = true)
        val p01Body = byteArrayOf(0x02, 'S'.code.toByte()) + "+01.500kg".toByteArray()
        // A P01 frame: 0x01, the body, the XOR of the body after its leading 0x02, then 03 04 20.
        val p01 = byteArrayOf(0x01) + p01Body + byteArrayOf(p01Body.drop(1).fold(0) { x, b -> x xor b.toInt() }.toByte(), 0x03, 0x04, 0x20)
        val p02Body = "-0123452".toByteArray()
        // A P02 frame: 0x02, the body, the body's XOR as two uppercase hex digits, then 0x03.
        val p02 = byteArrayOf(0x02) + p02Body + "%02X".format(p02Body.fold(0) { x, b -> x xor b.toInt() }).toByteArray() + byteArrayOf(0x03)
        val frames = listOf(
            Triple(SerialProtocol.P01, p01, 1.5),
            Triple(SerialProtocol.P02, p02, -123.45),
            Triple(SerialProtocol.P03, "05.2100=".toByteArray(), 12.5),
            Triple(SerialProtocol.XS, byteArrayOf(0x0A, 0x0D, 0x2D) + "012345".toByteArray(), -12.345),
        )
        // Each protocol reopens the same endpoint without closing it first, and must yield one
        // weight tagged with that protocol.
        for ((protocol, frame, kg) in frames) {
            weights.clear()
            sdk.openSerial(config(endpoint.id, protocol))
            ShadowUsbLink.incoming.put(frame)
            waitFor("$protocol weight") { weights.isNotEmpty() }
            assertEquals(protocol, weights.single().protocol)
            assertEquals(kg, weights.single().weightKg!!, 1e-9)
        }
        weights.clear()
        sdk.openSerial(config(endpoint.id, SerialProtocol.AUTO))
        // Under AUTO with no protocol detected yet, zero is refused as unsupported.
        assertEquals("COMMAND_UNSUPPORTED", sdk.zero().code)
        ShadowUsbLink.incoming.put(p02 + p02)
        waitFor("AUTO weights") { weights.size == 2 }
        // After two P02 frames, AUTO has settled on P02, and tare is then accepted.
        assertEquals(SerialProtocol.P02, sdk.getSerialState().detectedProtocol)
        assertTrue(sdk.tare().ok)
    }

    @Test
    fun p01ZeroSendsItsSupplementalFrameLater() {
        val endpoint = usbEndpoint(permitted = true)
        sdk.openSerial(config(endpoint.id, SerialProtocol.P01))
        assertTrue(sdk.zero().ok)
        // zero() writes FD at once; the supplemental frame follows later, so the test waits for
        // it.
        assertEquals("FD", sent())
        waitFor("supplement") { sent() == "FD 3C 5A 45 52 4D 3E" }
    }

    @Test
    fun rejectsUnsupportedLineSettingsBeforeTouchingThePort() {
        val endpoint = usbEndpoint(permitted = true)
        val base = config(endpoint.id, SerialProtocol.P00)
        // Unsupported values for baud rate, data bits, stop bits, parity and flow control; each
        // must be refused on its own.
        val rejected = listOf(
            base.copy(baudRate = 14400), base.copy(dataBits = 4), base.copy(stopBits = 3f),
            base.copy(parity = SerialParity.MARK), base.copy(flowControl = SerialFlowControl.RTS_CTS),
        ).map { sdk.openSerial(it).code }
        assertEquals(List(5) { "SERIAL_CONFIG_UNSUPPORTED" }, rejected)
        assertEquals("HEX_COMMAND_EMPTY", sdk.sendRaw(ByteArray(0)).code)
        // No control requests were recorded, so every rejection happened before the port was
        // opened.
        assertTrue(ShadowUsbLink.requests.isEmpty())
    }

    @Test
    fun releaseStopsEveryGuardedCall() {
        val endpoint = usbEndpoint(permitted = false)
        val results = mutableListOf<SdkResult<Unit>>()
        sdk.requestUsbSerialPermission(endpoint.id) { results += it }
        // Releasing answers the pending permission request with SDK_RELEASED.
        sdk.release()
        assertEquals("SDK_RELEASED", results.single().code)
        assertEquals("SDK_RELEASED", sdk.listSerialEndpoints().code)
        assertEquals("SDK_RELEASED", sdk.setWeightListener(null).code)
        // Requests made after release are answered at once, so results[1] is read without waiting.
        sdk.requestUsbSerialPermission(endpoint.id) { results += it }
        assertEquals("SDK_RELEASED", results[1].code)
        // getVersion and getSerialState still answer after release; the serial state carries no
        // error code.
        assertEquals("1.0.0", sdk.getVersion())
        assertNull(sdk.getSerialState().errorCode)
    }
}
