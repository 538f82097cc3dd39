/*
 * Carries one completed barcode scan: its text, character count and time.
 */
package com.elvano.smartscale.sdk

data class BarcodeEvent(val value: String, val length: Int, val timestamp: Long)
