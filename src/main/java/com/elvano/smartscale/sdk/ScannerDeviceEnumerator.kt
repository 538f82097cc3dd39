/*
 * Lists the external keyboard input devices that pass the scanner rule, and reports changes in
 * that list to a single listener. list() reads every input device id, keeps the devices that
 * accepts() approves, and sorts them by name. Any thrown error becomes a SCANNER_ENUM_FAILED
 * result. accepts() matches vendor and product ids against attached USB devices to learn whether
 * the device has a HID interface. Add, remove and change callbacks are merged into one delayed
 * re-list whose result goes to the listener.
 */
package com.elvano.smartscale.sdk

import android.content.Context
import android.hardware.input.InputManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.view.InputDevice

class ScannerDeviceEnumerator(context: Context) : InputManager.InputDeviceListener {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val inputManager = context.getSystemService(Context.INPUT_SERVICE) as InputManager
    /**
     * InputManager callbacks and the delayed notification both run on the main looper, so they
     * never overlap.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: ((ScannerDevicesChangedEvent) -> Unit)? = null
    private var listening = false
    private val notifyRunnable = Runnable {
        // A failed listing is dropped, so the listener only receives successful lists; null data
        // becomes an empty list.
        list().takeIf { it.ok }?.let { result ->
            listener?.invoke(ScannerDevicesChangedEvent(result.data.orEmpty()))
        }
    }

    fun list(): SdkResult<List<ScannerDeviceInfo>> = try {
        val devices = InputDevice.getDeviceIds().toList()
            .mapNotNull { id -> InputDevice.getDevice(id) }
            .filter { device -> accepts(device) }
            .map { device ->
                ScannerDeviceInfo(
                    id = device.id,
                    name = device.name,
                    vendorId = device.vendorId,
                    productId = device.productId,
                    external = device.isExternal,
                    keyboardType = device.keyboardType,
                )
            }
            .sortedBy { it.name }
        SdkResult.success(devices)
    } catch (error: Throwable) {
        SdkResult.failure("SCANNER_ENUM_FAILED", error.message ?: "Unable to enumerate scanner devices")
    }

    fun accepts(device: InputDevice?): Boolean {
        if (device == null) return false
        // Several USB devices may share one vendor and product pair; any of them having HID is
        // enough.
        val usbDevices = usbManager.deviceList.values.filter { usbDevice ->
            usbDevice.vendorId == device.vendorId && usbDevice.productId == device.productId
        }
        return ScannerDeviceEligibility.accepts(
            isVirtual = device.isVirtual,
            isExternal = device.isExternal,
            keyboardType = device.keyboardType,
            supportsKeyboardSource = device.supportsSource(InputDevice.SOURCE_KEYBOARD),
            usbDeviceMatched = usbDevices.isNotEmpty(),
            usbHasHidInterface = usbDevices.any(::hasHidInterface),
        )
    }

    fun setListener(listener: ((ScannerDevicesChangedEvent) -> Unit)?) {
        this.listener = listener
        // The listening flag keeps registration to one, so a second non-null call only swaps the
        // callback.
        if (listener != null && !listening) {
            inputManager.registerInputDeviceListener(this, mainHandler)
            listening = true
        } else if (listener == null && listening) {
            inputManager.unregisterInputDeviceListener(this)
            // Cancels any pending notification so that no event fires after the listener is
            // cleared.
            mainHandler.removeCallbacks(notifyRunnable)
            listening = false
        }
    }

    fun release() {
        setListener(null)
    }

    override fun onInputDeviceAdded(deviceId: Int) {
        notifyChanged()
    }

    override fun onInputDeviceRemoved(deviceId: Int) {
        notifyChanged()
    }

    override fun onInputDeviceChanged(deviceId: Int) {
        notifyChanged()
    }

    private fun notifyChanged() {
        // Each event restarts the delay, so three events 100 ms apart lead to one list() call 250
        // ms after the last event.
        mainHandler.removeCallbacks(notifyRunnable)
        mainHandler.postDelayed(notifyRunnable, DEVICE_CHANGE_SETTLE_MS)
    }

    private fun hasHidInterface(device: UsbDevice): Boolean {
        // A HID class at device level is enough; otherwise each interface is checked.
        if (device.deviceClass == UsbConstants.USB_CLASS_HID) return true
        return (0 until device.interfaceCount).any { index ->
            device.getInterface(index).interfaceClass == UsbConstants.USB_CLASS_HID
        }
    }

    private companion object {
        const val DEVICE_CHANGE_SETTLE_MS = 250L
    }
}
