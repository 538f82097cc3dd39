/*
 * Collects keystrokes from a keyboard-style scanner into a buffer, and on Enter hands the buffered
 * text to the listener as one event.
 */
package com.elvano.smartscale.sdk

import android.view.KeyEvent

class BarcodeScanner {
    private val buffer = StringBuilder()
    private var listener: ((BarcodeEvent) -> Unit)? = null
    fun setListener(listener: ((BarcodeEvent) -> Unit)?) { this.listener = listener }

    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Only key-down counts, so each press adds one character.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return handleKey(event.keyCode, event.unicodeChar)
    }

    internal fun handleKey(keyCode: Int, unicodeChar: Int, timestampMs: Long = System.currentTimeMillis()): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
            // Example: keys 1, 2, 3 then Enter emit "123" with length 3; the buffer is cleared
            // even when no listener is set.
            if (buffer.isEmpty()) false else {
                val value = buffer.toString(); buffer.clear()
                listener?.invoke(BarcodeEvent(value, value.length, timestampMs))
                true
            }
        }
        else -> if (unicodeChar > 0) { buffer.append(unicodeChar.toChar()); true } else false
    }

    fun reset() = buffer.clear()
}
