/*
 * Lists protocol choices: AUTO plus five named protocols.
 */
package com.elvano.smartscale.sdk

enum class SerialProtocol {
    AUTO,
    P00,
    P01,
    P02,
    P03,
    XS
}
