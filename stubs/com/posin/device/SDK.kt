/*
 * Stand-in for the board maker's device SDK (com.posin.device), which is not served by any
 * registry. The real init binds the board's services; nothing is needed to open a device file, so
 * it only checks that it was given a context.
 */
package com.posin.device

import android.content.Context

object SDK {
    @JvmStatic
    fun init(context: Context) {
        requireNotNull(context.applicationContext) { "An application context is required" }
    }
}
