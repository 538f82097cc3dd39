/*
 * Robolectric tests that drive SmartScaleHardwareSdk's camera, USB label printer and keyboard
 * scanner paths against shadowed system services, with ShadowUsbLink recording USB traffic. Every
 * test resets ShadowUsbLink and builds a fresh sdk, and tearDown releases it afterwards. Calls
 * that report through a callback are turned into plain return values by await, and the assertions
 * then compare result codes, state enums and the exact bytes sent.
 */
package com.elvano.smartscale.sdk

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.input.InputManager
import android.hardware.usb.UsbConstants
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLink::class])
class DeviceJobsTest {
    private lateinit var sdk: SmartScaleHardwareSdk

    @Before
    fun setUp() {
        ShadowUsbLink.reset()
        // Built after the reset, so no USB traffic from an earlier test is visible to this one.
        sdk = SmartScaleHardwareSdk(app)
    }

    @After
    fun tearDown() = sdk.release()

    private fun addCamera(id: String, facing: Int) {
        // Registers a camera with only its lens facing set; the test expects listCameras to report
        // that facing as "BACK" or "FRONT".
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    /**
     * Starts the call with a callback that stores its result, waits until one arrives, then
     * returns it; a call that never answers fails inside waitFor.
     */
    private fun <T> await(start: ((SdkResult<T>) -> Unit) -> Unit): SdkResult<T> {
        var result: SdkResult<T>? = null
        start { result = it }
        waitFor("callback") { result != null }
        return result!!
    }

    private fun assertJpeg(result: SdkResult<CameraCaptureResult>) {
        assertEquals("OK", result.code)
        val bytes = File(result.data!!.filePath).readBytes()
        // 0xFF 0xD8 is the JPEG start-of-image marker, so this checks the file's first two bytes
        // without decoding the image.
        assertEquals(listOf(0xFF, 0xD8), bytes.take(2).map { it.toInt() and 0xFF })
    }

    @Test
    fun camerasListPreviewCaptureAndStop() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        assertEquals(listOf("0" to "BACK", "1" to "FRONT"), sdk.listCameras().data!!.map { it.id to it.lensFacing })
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            override val lifecycle: Lifecycle get() = registry
        }
        // Camera "7" was never added, so preview fails with this code rather than throwing.
        assertEquals("CAMERA_PREVIEW_FAILED", await { sdk.startPreview("7", PreviewView(app), owner, it) }.code)
        // Capture before any successful preview is refused with this code.
        assertEquals("CAMERA_NOT_PREVIEWING", await { sdk.capturePhoto(false, it) }.code)
        assertEquals(CameraState.PREVIEWING, await { sdk.startPreview("1", PreviewView(app), owner, it) }.data)
        val photo = await { sdk.capturePhoto(true, it) }
        assertJpeg(photo)
        // With true the capture result also carries the photo as base64.
        assertNotNull(photo.data!!.base64)
        assertEquals(CameraState.STOPPED, sdk.stopPreview().data)
        // After stopPreview the bound capture path is refused again.
        assertEquals("CAMERA_NOT_PREVIEWING", await { sdk.capturePhoto(false, it) }.code)
        // Standalone capture works without a preview, both with no camera id and with an explicit
        // one.
        assertJpeg(await { sdk.capturePhotoStandalone(null, false, it) })
        assertJpeg(await { sdk.capturePhotoStandalone("1", false, it) })
        sdk.release()
        assertEquals(CameraState.IDLE, sdk.getCameraState())
        // After release the state reads IDLE and guarded calls answer SDK_RELEASED.
        assertEquals("SDK_RELEASED", await { sdk.capturePhoto(false, it) }.code)
    }

    @Test
    fun usbPrinterConnectsPrintsTsplAndDisconnects() {
        val name = "/dev/bus/usb/002/005"
        // A vendor-class device that is also attached; listPrinters must leave it out.
        attachUsb("/dev/bus/usb/002/004", 0x1a86, 0x7523, UsbConstants.USB_CLASS_VENDOR_SPEC, true)
        attachUsb(name, 0x0fe6, 0x811e, UsbConstants.USB_CLASS_PRINTER, true)
        // Only the printer-class device is listed, under its device path.
        assertEquals(listOf(name), sdk.listPrinters().data!!.map { it.id })
        assertEquals("PRINTER_NOT_CONNECTED", sdk.printTestPage().code)
        // A path with no attached device fails to connect and leaves the printer state at ERROR.
        assertEquals("PRINTER_CONNECT_FAILED", await { sdk.connectPrinter("/dev/bus/usb/009/009", it) }.code)
        assertEquals(PrinterState.ERROR, sdk.getPrinterState())
        assertEquals(PrinterState.CONNECTED, await { sdk.connectPrinter(name, it) }.data)
        assertTrue(sdk.printTestPage().ok)
        // The bytes can arrive after printTestPage returns, so the test waits until the last
        // command, PRINT 1, has been sent.
        waitFor("label") { String(ShadowUsbLink.sentBytes()).endsWith("PRINT 1\r\n") }
        val label = String(ShadowUsbLink.sentBytes())
        // Each command ends in CRLF. TSPLPrinter writes whole millimetre values without a decimal,
        // so 60.0 becomes "60". CODEPAGE UTF-8 also switches the printer's text encoding, so the
        // non-ASCII TEXT line round-trips through Kotlin's UTF-8 String(bytes).
        assertTrue(label, label.startsWith("SIZE 60 mm,40 mm\r\nGAP 2 mm,0 mm\r\nCODEPAGE UTF-8\r\nCLS\r\n" +
            "TEXT 20,20,\"TSS24.BF2\",0,1,1,\"智能秤硬件测试\"\r\nTEXT 20,65,\"3\",0,1,1,\"SmartScale SDK\"\r\n"))
        assertTrue(sdk.disconnectPrinter().ok)
        assertEquals(PrinterState.DISCONNECTED, sdk.getPrinterState())
        // After disconnect, printing is refused as it was before connecting.
        assertEquals("PRINTER_NOT_CONNECTED", sdk.printTestPage().code)
    }

    @Test
    fun scannerKeysFromAcceptedDevicesBecomeBarcodes() {
        // Builds an external alphabetic keyboard that differs only by id and vendor id, so the
        // scanner decision rests on those values.
        fun keyboard(id: Int, vendorId: Int) = InputDevice.Builder().setId(id).setName("Scanner $id")
            .setVendorId(vendorId).setProductId(0x0b61).setExternal(true).setSources(InputDevice.SOURCE_KEYBOARD)
            .setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC)
            .setKeyCharacterMap(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)).build()
        val inputManager = shadowOf(app.getSystemService(InputManager::class.java))
        inputManager.addInputDevice(keyboard(7, 0x0c2e))
        // Same ids as an attached USB device without a HID interface: not a scanner.
        inputManager.addInputDevice(keyboard(8, 0x1a86))
        // Gives device 8's vendor and product ids to an attached USB device with no HID interface,
        // which is why 8 is excluded.
        attachUsb("/dev/bus/usb/003/002", 0x1a86, 0x0b61, UsbConstants.USB_CLASS_VENDOR_SPEC, true)
        // Only device 7 is accepted as a scanner.
        assertEquals(listOf(7), sdk.listScannerDevices().data!!.map { it.id })
        val barcodes = mutableListOf<BarcodeEvent>()
        sdk.setBarcodeListener { barcodes += it }
        // Sends a key event from the given device id, with the shadow device set so the sdk can
        // look up its input device.
        fun press(deviceId: Int, keyCode: Int, action: Int = KeyEvent.ACTION_DOWN) = sdk.handleKeyEvent(
            KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, keyCode, 0, 0, deviceId, 0)
                .also { shadowOf(it).setDevice(InputDevice.getDevice(deviceId)) })
        // Keys from a device that is not a scanner are not consumed.
        assertFalse(press(8, KeyEvent.KEYCODE_9))
        // ENTER with nothing buffered is not consumed and emits no barcode.
        assertFalse(press(7, KeyEvent.KEYCODE_ENTER))
        assertTrue(press(7, KeyEvent.KEYCODE_1))
        // Key-up events are not consumed; only key-down digits build the barcode.
        assertFalse(press(7, KeyEvent.KEYCODE_1, KeyEvent.ACTION_UP))
        assertTrue(press(7, KeyEvent.KEYCODE_2))
        assertTrue(press(7, KeyEvent.KEYCODE_ENTER))
        // The ENTER after "1" and "2" emits a single barcode "12" of length 2.
        assertEquals(listOf("12" to 2), barcodes.map { it.value to it.length })
        assertTrue(press(7, KeyEvent.KEYCODE_3))
        assertTrue(sdk.resetScanner().ok)
        // resetScanner dropped the buffered "3", so this ENTER has nothing to finish.
        assertFalse(press(7, KeyEvent.KEYCODE_ENTER))
    }
}
