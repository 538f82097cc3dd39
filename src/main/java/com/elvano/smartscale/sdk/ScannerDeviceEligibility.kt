/*
 * Decides from plain device facts whether an input device counts as a barcode-scanner-like
 * keyboard.
 */
package com.elvano.smartscale.sdk

import android.view.InputDevice

internal object ScannerDeviceEligibility {
    fun accepts(
        isVirtual: Boolean,
        isExternal: Boolean,
        keyboardType: Int,
        supportsKeyboardSource: Boolean,
        usbDeviceMatched: Boolean,
        usbHasHidInterface: Boolean,
    ): Boolean {
        // A USB match with no HID interface rejects the device, but with no USB match the input
        // facts alone decide.
        return !isVirtual &&
            isExternal &&
            keyboardType != InputDevice.KEYBOARD_TYPE_NONE &&
            supportsKeyboardSource &&
            (!usbDeviceMatched || usbHasHidInterface)
    }
}
