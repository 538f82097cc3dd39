/*
 * Puts a scale's serial link, camera, printer and barcode scanner behind one object, which owns
 * one controller per device, all built from the application context. Each public operation first
 * reads a shared released flag. Synchronous calls then return an SDK_RELEASED failure,
 * callback-style calls deliver that failure through their callback, and otherwise the work goes to
 * the matching controller. After release(), only getVersion and the three state getters still
 * reach past the flag.
 */
package com.elvano.smartscale.sdk

import android.content.Context
import android.view.KeyEvent
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean

class SmartScaleHardwareSdk(context: Context) {
    /**
     * The application context is stored instead of the given one, so every helper below shares a
     * context tied to the app rather than to the caller.
     */
    private val appContext = context.applicationContext
    private val serial = SerialController(appContext)
    private val camera = CameraController(appContext)
    private val printer = PrinterController(appContext)
    private val scanner = BarcodeScanner()
    private val scannerDevices = ScannerDeviceEnumerator(appContext)
    /**
     * Set only by release() and never cleared, so once released an instance stays unusable for
     * every guarded call.
     */
    private val released = AtomicBoolean(false)

    fun getVersion(): String = VERSION

    fun listSerialEndpoints(): SdkResult<List<SerialEndpoint>> = available { serial.listEndpoints() }

    fun openSerial(config: SerialConfig): SdkResult<SerialState> = available { serial.open(config) }

    fun requestUsbSerialPermission(endpointId: String, callback: (SdkResult<Unit>) -> Unit) {
        // The result always arrives through the callback, even the immediate SDK_RELEASED failure,
        // so callers need only one result path.
        if (released.get()) {
            callback(SdkResult.failure("SDK_RELEASED", "SDK has been released"))
        } else {
            serial.requestUsbPermission(endpointId, callback)
        }
    }

    fun closeSerial(): SdkResult<Unit> = available { serial.close() }

    /**
     * Listener setters check the flag inline instead of using available() because the controller
     * setters return nothing; a null listener is forwarded as given.
     */
    fun setRawDataListener(listener: ((RawSerialEvent) -> Unit)?): SdkResult<Unit> =
        if (released.get()) {
            SdkResult.failure("SDK_RELEASED", "SDK has been released")
        } else {
            serial.setRawListener(listener)
            SdkResult.success()
        }

    fun setWeightListener(listener: ((WeightEvent) -> Unit)?): SdkResult<Unit> =
        if (released.get()) {
            SdkResult.failure("SDK_RELEASED", "SDK has been released")
        } else {
            serial.setWeightListener(listener)
            SdkResult.success()
        }

    fun setSerialStateListener(listener: ((SerialState) -> Unit)?): SdkResult<Unit> =
        if (released.get()) {
            SdkResult.failure("SDK_RELEASED", "SDK has been released")
        } else {
            serial.setStateListener(listener)
            SdkResult.success()
        }

    /**
     * zero and tare share one serial command call and differ only in its flag: true for zero,
     * false for tare.
     */
    fun zero(): SdkResult<Unit> = available { serial.command(true) }

    fun tare(): SdkResult<Unit> = available { serial.command(false) }

    fun sendRaw(bytes: ByteArray): SdkResult<Unit> = available { serial.sendRaw(bytes) }

    /**
     * Not guarded by the released flag, so it still queries the serial controller after release().
     */
    fun getSerialState(): SerialState = serial.state

    fun listCameras(): SdkResult<List<CameraDeviceInfo>> = available { camera.list() }

    fun startPreview(
        cameraId: String,
        previewTarget: PreviewView,
        lifecycleOwner: LifecycleOwner,
        callback: (SdkResult<CameraState>) -> Unit
    ) {
        if (released.get()) {
            callback(SdkResult.failure("SDK_RELEASED", "SDK has been released"))
        } else {
            camera.start(cameraId, previewTarget, lifecycleOwner, callback)
        }
    }

    fun stopPreview(): SdkResult<CameraState> = available { camera.stop() }

    fun getCameraState(): CameraState = camera.state

    fun capturePhoto(includeBase64: Boolean = false, callback: (SdkResult<CameraCaptureResult>) -> Unit) {
        if (released.get()) {
            callback(SdkResult.failure("SDK_RELEASED", "SDK has been released"))
        } else {
            camera.capture(includeBase64, callback)
        }
    }

    /**
     * Unlike capturePhoto, this takes its own camera id, which may be null, and goes to
     * captureStandalone rather than capture.
     */
    fun capturePhotoStandalone(
        cameraId: String? = null,
        includeBase64: Boolean = false,
        callback: (SdkResult<CameraCaptureResult>) -> Unit
    ) {
        if (released.get()) {
            callback(SdkResult.failure("SDK_RELEASED", "SDK has been released"))
        } else {
            camera.captureStandalone(cameraId, includeBase64, callback)
        }
    }

    fun listPrinters(): SdkResult<List<PrinterDeviceInfo>> = available { printer.list() }

    fun connectPrinter(
        deviceId: String,
        callback: (SdkResult<PrinterState>) -> Unit
    ) {
        if (released.get()) {
            callback(SdkResult.failure("SDK_RELEASED", "SDK has been released"))
        } else {
            printer.connect(deviceId, callback)
        }
    }

    fun disconnectPrinter(): SdkResult<Unit> = available { printer.disconnect() }

    fun printTestPage(): SdkResult<Unit> = available { printer.printTestPage() }

    fun getPrinterState(): PrinterState = printer.state

    /**
     * True only when the SDK is live, the event's device is accepted by the enumerator and the
     * scanner consumes the key; because && short-circuits, a rejected device never reaches the
     * scanner.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean =
        !released.get() && scannerDevices.accepts(event.device) && scanner.handleKeyEvent(event)

    fun listScannerDevices(): SdkResult<List<ScannerDeviceInfo>> = available { scannerDevices.list() }

    fun setBarcodeListener(listener: ((BarcodeEvent) -> Unit)?): SdkResult<Unit> =
        if (released.get()) {
            SdkResult.failure("SDK_RELEASED", "SDK has been released")
        } else {
            scanner.setListener(listener)
            SdkResult.success()
        }

    fun setScannerDevicesChangedListener(listener: ((ScannerDevicesChangedEvent) -> Unit)?): SdkResult<Unit> =
        if (released.get()) {
            SdkResult.failure("SDK_RELEASED", "SDK has been released")
        } else {
            scannerDevices.setListener(listener)
            SdkResult.success()
        }

    fun resetScanner(): SdkResult<Unit> =
        if (released.get()) {
            SdkResult.failure("SDK_RELEASED", "SDK has been released")
        } else {
            scanner.reset()
            SdkResult.success()
        }

    fun release() {
        // compareAndSet lets exactly one caller flip the flag and run teardown; repeated or
        // concurrent calls return at once.
        if (!released.compareAndSet(false, true)) return
        // The flag is already set here, so guarded calls that check it from now on get
        // SDK_RELEASED while teardown runs.
        serial.release()
        camera.release()
        printer.release()
        // The scanner gets no release call, so it is reset and its listener cleared directly.
        scanner.reset()
        scanner.setListener(null)
        scannerDevices.release()
    }

    /**
     * Used by synchronous calls whose controller method already returns an SdkResult; once
     * released, block is never run.
     */
    private fun <T> available(block: () -> SdkResult<T>): SdkResult<T> =
        if (released.get()) SdkResult.failure("SDK_RELEASED", "SDK has been released") else block()

    companion object {
        // Returned by getVersion() and readable without an instance.
        const val VERSION = "1.0.0"
    }
}
