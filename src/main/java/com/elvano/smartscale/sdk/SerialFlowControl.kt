/*
 * Lists the flow control modes: none, RTS/CTS hardware, or XON/XOFF software.
 */
package com.elvano.smartscale.sdk

enum class SerialFlowControl {
    NONE,
    RTS_CTS,
    XON_XOFF
}
