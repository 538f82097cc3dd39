/*
 * Wraps an outcome as an ok flag, code, message and optional data. success always uses code OK,
 * and failure leaves data null.
 */
package com.elvano.smartscale.sdk

data class SdkResult<T>(
    val ok: Boolean,
    val code: String,
    val message: String,
    val data: T? = null,
    val timestamp: Long = System.currentTimeMillis(),
) {
    companion object {
        fun <T> success(data: T? = null, message: String = ""): SdkResult<T> =
            SdkResult(true, "OK", message, data)

        fun <T> failure(code: String, message: String): SdkResult<T> =
            SdkResult(false, code, message)
    }
}
