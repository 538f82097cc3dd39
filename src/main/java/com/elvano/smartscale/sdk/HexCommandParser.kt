/*
 * Converts typed text such as "0x1A, FF 02" into raw bytes, splitting on whitespace or commas and
 * failing at the first malformed token.
 */
package com.elvano.smartscale.sdk

object HexCommandParser {
    fun parse(input: String): SdkResult<ByteArray> {
        val tokens = input.trim().split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return SdkResult.failure("HEX_COMMAND_EMPTY", "Enter at least one hexadecimal byte")
        val bytes = ByteArray(tokens.size)
        tokens.forEachIndexed { index, token ->
            val normalized = token.removePrefix("0x").removePrefix("0X")
            // Each token needs exactly two hex digits after an optional 0x, so in "0A 3 FF" the
            // failure reports position 2.
            if (normalized.length != 2 || normalized.any { !it.isDigit() && it.lowercaseChar() !in 'a'..'f' }) {
                return SdkResult.failure("HEX_COMMAND_INVALID", "Invalid hexadecimal byte at position ${index + 1}: $token")
            }
            bytes[index] = normalized.toInt(16).toByte()
        }
        return SdkResult.success(bytes)
    }
}
