/*
 * Lists the five parity settings a serial line can be configured with.
 */
package com.elvano.smartscale.sdk

enum class SerialParity {
    NONE,
    ODD,
    EVEN,
    MARK,
    SPACE
}
