/*
 * Robolectric tests that drive HostActivity's JavaScript bridge from end to end. RecordingWebView
 * stores every script the bridge evaluates instead of running it. call() invokes the
 * HardwareBridge registered as SmartScaleNative with a fresh id, waits for the matching
 * __smartScaleNativeResolve script and parses its JSON answer. events() collects pushed
 * __smartScaleNativeEvent payloads by event name. Fake cameras, USB devices and input devices are
 * added through shadows and TestHardware. The shared script list and the ShadowUsbLink state are
 * cleared in setUp before the activity is built, so each test sees only its own traffic.
 */
package com.elvano.smartscale.uniapp

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.usb.UsbConstants
import android.hardware.input.InputManager
import android.hardware.usb.UsbManager
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.camera.view.PreviewView
import com.elvano.smartscale.sdk.ShadowUsbLink
import com.elvano.smartscale.sdk.app
import com.elvano.smartscale.sdk.attachUsb
import com.elvano.smartscale.sdk.waitFor
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the bridge hands to the page, in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Scripts are only recorded. No JavaScript runs and the callback is never invoked, so the
        // tests see answers only through this list.
        scripts += script
    }

    /**
     * Companion state outlives each activity, which is why setUp clears it.
     */
    companion object { val scripts = mutableListOf<String>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, ShadowUsbLink::class])
class HostActivityTest {
    private lateinit var host: ActivityController<HostActivity>
    private lateinit var bridge: HardwareBridge
    /**
     * Ids only grow within a test, so each resolve script matches exactly one call.
     */
    private var lastId = 0
    private val scripts get() = RecordingWebView.scripts

    @Before
    fun setUp() {
        scripts.clear()
        ShadowUsbLink.reset()
        host = Robolectric.buildActivity(HostActivity::class.java).setup()
        // The WebView is the first child of the activity's root FrameLayout. The camera preview
        // overlay is added after it.
        val webView = root().getChildAt(0) as WebView
        bridge = shadowOf(webView).getJavascriptInterface("SmartScaleNative") as HardwareBridge
    }

    @After
    fun tearDown() { host.destroy() }

    private fun root() = host.get().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout

    private fun call(method: String, params: String? = "{}"): JSONObject {
        // The resolve script has the form window.__smartScaleNativeResolve(id,"<json>"). The comma
        // in the prefix keeps the prefix for id 1 from also matching id 12.
        val prefix = "window.__smartScaleNativeResolve(${++lastId},"
        bridge.call(method, params, lastId)
        waitFor(method) { scripts.any { it.startsWith(prefix) } }
        // What remains after stripping the prefix and the closing parenthesis is a JSON string
        // literal. JSONTokener unquotes it, and the text is then parsed a second time as an
        // object.
        val quoted = scripts.first { it.startsWith(prefix) }.removePrefix(prefix).removeSuffix(")")
        return JSONObject(JSONTokener(quoted).nextValue() as String)
    }

    /**
     * Event scripts end in ");}". Once that is removed, the argument is again a quoted JSON string
     * holding an object with event and data fields.
     */
    private fun events(name: String) = scripts.filter { it.contains("__smartScaleNativeEvent(") }
        .map { JSONObject(JSONTokener(it.substringAfter("__smartScaleNativeEvent(").removeSuffix(");}")).nextValue() as String) }
        .filter { it.getString("event") == name }

    @Test
    fun everyMethodAnswersThroughTheBridge() {
        val bounds = """{"bounds":{"width":100,"height":50}}"""
        // No hardware is attached, so device methods answer with not-found, not-connected or
        // not-open codes. A name the bridge does not know gives UNKNOWN_METHOD. linkedMapOf keeps
        // the calls in this order.
        val expected = linkedMapOf(
            "listSerialEndpoints" to "OK", "openSerial" to "SERIAL_ENDPOINT_NOT_FOUND",
            "requestUsbSerialPermission" to "ENDPOINT_ID_REQUIRED", "closeSerial" to "OK", "getSerialState" to "OK",
            "sendHexCommand" to "HEX_COMMAND_INVALID", "zero" to "SERIAL_NOT_CONNECTED", "tare" to "SERIAL_NOT_CONNECTED",
            "listCameras" to "OK", "openCameraPreview" to "CAMERA_ID_REQUIRED",
            "updateCameraPreviewBounds" to "CAMERA_PREVIEW_NOT_OPEN", "stopCameraPreview" to "OK",
            "getCameraState" to "OK", "capturePhoto" to "CAMERA_NOT_PREVIEWING", "listPrinters" to "OK",
            "connectPrinter" to "PRINTER_CONNECT_FAILED", "disconnectPrinter" to "OK",
            "printTestPage" to "PRINTER_NOT_CONNECTED", "getPrinterState" to "OK", "listScannerDevices" to "OK",
            "setScannerCaptureEnabled" to "OK", "resetScanner" to "OK", "bogus" to "UNKNOWN_METHOD",
        )
        // These params get past the missing-argument checks so the deeper failures show: a serial
        // node that does not exist, a non-hex command, bounds with no open preview, and a printer
        // path with no device behind it.
        val params = mapOf("openSerial" to """{"endpointId":"node:/dev/ttyS99"}""", "sendHexCommand" to """{"command":"zz"}""",
            "updateCameraPreviewBounds" to bounds, "connectPrinter" to """{"deviceId":"/dev/bus/usb/009/009"}""")
        val answers = expected.keys.associateWith { call(it, params[it] ?: "{}") }
        assertEquals(expected, answers.mapValues { it.value.getString("code") })
        assertTrue(answers.getValue("listScannerDevices").getJSONObject("data").has("devices"))
        // With a camera id but no bounds, openCameraPreview asks for bounds instead.
        assertEquals("CAMERA_PREVIEW_BOUNDS_REQUIRED", call("openCameraPreview", """{"cameraId":"0"}""").getString("code"))
        // Params that are not valid JSON give INVALID_PARAMS ahead of the SERIAL_NOT_CONNECTED
        // answer zero gave above.
        assertEquals("INVALID_PARAMS", call("zero", "{").getString("code"))
        // No events are pushed before subscribe, even though printer state already exists.
        assertEquals(emptyList<JSONObject>(), events("printerState"))
        val subscribed = scripts.size
        assertTrue(call("subscribe").getBoolean("ok"))
        waitFor("backlog") { events("printerState").size == 2 }
        // The subscribe answer must be the first script after subscribing. The printer state
        // backlog, ERROR then DISCONNECTED, only follows it as events.
        assertTrue(scripts[subscribed].startsWith("window.__smartScaleNativeResolve("))
        assertEquals(listOf("ERROR", "DISCONNECTED"), events("printerState").map { it.getString("data") })
        // After release every method answers SDK_RELEASED, and a second release still succeeds.
        assertTrue(call("release").getBoolean("ok"))
        assertEquals("SDK_RELEASED", call("listCameras").getString("code"))
        assertTrue(call("release").getBoolean("ok"))
    }

    @Test
    fun cameraPreviewWaitsForPermissionThenCaptures() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // A back-facing camera with id 0 is registered in the shadow CameraManager before
        // subscribing, so listCameras reports it first.
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        call("subscribe")
        assertEquals("0", call("listCameras").getJSONArray("data").getJSONObject(0).getString("id"))
        val open = """{"cameraId":"0","bounds":{"left":10,"top":20,"width":100,"height":50}}"""
        // Without the CAMERA permission, openCameraPreview answers OPENING at once and requests
        // the permission.
        assertEquals("OPENING", call("openCameraPreview", open).getJSONObject("data").getString("state"))
        waitFor("permission request") { shadowOf(host.get()).lastRequestedPermission != null }
        // A denial is delivered with request code 41 and must surface as a cameraState event
        // carrying CAMERA_PERMISSION_DENIED.
        host.get().onRequestPermissionsResult(41, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor("denial") { events("cameraState").any { it.getJSONObject("data").optString("code") == "CAMERA_PERMISSION_DENIED" } }
        shadowOf(host.get()).grantPermissions(Manifest.permission.CAMERA)
        // After the permission is granted, a second open must reach PREVIEWING.
        call("openCameraPreview", open)
        waitFor("preview") { events("cameraState").any { it.getJSONObject("data").optString("state") == "PREVIEWING" } }
        assertEquals("OK", call("updateCameraPreviewBounds", """{"bounds":{"width":30,"height":40}}""").getString("code"))
        // The PreviewView overlay sits above the WebView as the root's second child.
        assertTrue(root().getChildAt(1) is PreviewView)
        assertTrue(call("capturePhoto", """{"includeBase64":true}""").getJSONObject("data").getString("base64").isNotEmpty())
        // capturePhotoStandalone is called with no params and must still answer with a .jpg file
        // path.
        assertTrue(call("capturePhotoStandalone").getJSONObject("data").getString("filePath").endsWith(".jpg"))
        call("stopCameraPreview")
        // Stopping the preview removes the overlay and leaves only the WebView.
        waitFor("overlay removed") { root().childCount == 1 }
    }

    @Test
    fun usbSerialOpensAfterGrantAndStreamsWeights() {
        val usb = app.getSystemService(UsbManager::class.java)
        val action = "${app.packageName}.smartscale.USB_SERIAL_PERMISSION"
        // The device is attached without permission, so openSerial must request permission and
        // wait for the result.
        attachUsb("/dev/bus/usb/001/002", 0x1a86, 0x7523, UsbConstants.USB_CLASS_VENDOR_SPEC, false)
        call("subscribe")
        val endpoint = call("listSerialEndpoints").getJSONArray("data").getJSONObject(0).getString("id")
        val prefix = "window.__smartScaleNativeResolve(${++lastId},"
        bridge.call("openSerial", """{"endpointId":"$endpoint","protocol":"P00"}""", lastId)
        // The wait ends once a receiver for the permission action is registered, which shows the
        // request is pending.
        waitFor("permission request") { shadowOf(app as Application).registeredReceivers.any { it.intentFilter.hasAction(action) } }
        shadowOf(usb).addOrUpdateUsbDevice(usb.deviceList.values.single(), true)
        // Permission is granted in the shadow UsbManager first, and then the grant broadcast is
        // sent. The open call only resolves after this.
        app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        waitFor("open") { scripts.any { it.startsWith(prefix) } }
        assertEquals("CONNECTED", call("getSerialState").getJSONObject("data").getString("state"))
        // One chunk holding a whole frame reaches the SDK through the shadow bulkTransfer. It must
        // produce one weight event of 1.234 kg.
        ShadowUsbLink.incoming.put("+  1.234".toByteArray() + byteArrayOf(0x03, 0x0D, 0x0A))
        waitFor("weight") { events("weight").isNotEmpty() }
        val weight = events("weight").single().getJSONObject("data")
        assertEquals(1.234, weight.getDouble("weightKg"), 1e-9)
        // The weight payload must have exactly these keys, no more and no fewer.
        assertEquals(setOf("timestamp", "protocol", "weightKg", "unit", "stable", "zero", "tare", "overload", "rawHex",
            "valid", "error", "receivedElapsedNanos", "parsedElapsedNanos"), weight.keys().asSequence().toSet())
    }

    @Test
    fun scannerKeysReachTheSdkOnlyWhileCaptureIsOn() {
        // The scanner is an external alphabetic keyboard with id 7, and the key events below carry
        // that device id.
        val scanner = InputDevice.Builder().setId(7).setName("Scanner").setVendorId(0x0c2e).setProductId(0x0b61)
            .setExternal(true).setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC)
            .setKeyCharacterMap(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)).build()
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(scanner)
        call("subscribe")
        fun press(keyCode: Int) = host.get().dispatchKeyEvent(
            KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 7, 0).also { shadowOf(it).setDevice(scanner) })
        // This key is pressed before capture is on, so it must not reach the SDK. The single
        // barcode below must be 42, not 542.
        press(KeyEvent.KEYCODE_5)
        call("setScannerCaptureEnabled", """{"enabled":true}""")
        // While capture is on, dispatchKeyEvent must report every key as handled, and ENTER ends
        // the barcode.
        assertTrue(press(KeyEvent.KEYCODE_4) && press(KeyEvent.KEYCODE_2) && press(KeyEvent.KEYCODE_ENTER))
        waitFor("barcode") { events("barcode").isNotEmpty() }
        assertEquals("42", events("barcode").single().getJSONObject("data").getString("value"))
    }
}
