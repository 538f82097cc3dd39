/*
 * Renders bytes as spaced uppercase hex; masking prints -1 as FF, not FFFFFFFF.
 */
package com.elvano.smartscale.sdk

fun ByteArray.toHex(): String = joinToString(" ") { "%02X".format(it.toInt() and 0xff) }
