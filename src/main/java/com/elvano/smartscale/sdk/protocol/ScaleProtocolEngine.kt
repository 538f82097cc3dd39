/*
 * Turns a raw serial byte stream from a scale into weight events by buffering bytes and matching
 * frames of five wire formats at the head of the buffer. Each append adds bytes to a shared
 * buffer. It then repeatedly consumes a matched frame and emits an event, waits when a partial
 * frame could still complete, or drops one byte to resync. In AUTO mode the formats are tried in a
 * fixed order until one format matches two consecutive frames, after which only that format is
 * tried. The command helpers build zero and tare bytes for the fixed or detected format, and reset
 * clears buffer and detection state.
 */
package com.elvano.smartscale.sdk.protocol

import com.elvano.smartscale.sdk.SerialProtocol
import com.elvano.smartscale.sdk.WeightEvent
import com.elvano.smartscale.sdk.toHex
import kotlin.math.pow

internal class ScaleProtocolEngine(private var configured: SerialProtocol = SerialProtocol.AUTO) {
    private val buffer = ArrayList<Byte>()
    /**
     * Format of the latest run of consecutive matched frames while AUTO detection is still
     * unsettled; detectionCount is the length of that run.
     */
    private var detectionCandidate: SerialProtocol? = null
    private var detectionCount = 0

    /**
     * Set at construction when a fixed format is configured; in AUTO mode it stays null until
     * confirmProtocol settles on a format.
     */
    var detectedProtocol: SerialProtocol? = configured.takeUnless { it == SerialProtocol.AUTO }
        private set

    /**
     * With no argument it keeps the current configured format; passing AUTO restarts detection.
     * Buffered bytes are discarded either way.
     */
    fun reset(protocol: SerialProtocol = configured) {
        configured = protocol
        detectedProtocol = protocol.takeUnless { it == SerialProtocol.AUTO }
        detectionCandidate = null
        detectionCount = 0
        buffer.clear()
    }

    /**
     * timestamp and receivedElapsedNanos are stamped on every event produced by this call, while
     * parsedElapsedNanos is read separately for each event.
     */
    fun append(
        bytes: ByteArray,
        timestamp: Long = System.currentTimeMillis(),
        receivedElapsedNanos: Long = System.nanoTime(),
    ): List<WeightEvent> {
        buffer += bytes.toList()
        val output = mutableListOf<WeightEvent>()
        while (buffer.isNotEmpty()) {
            val current = detectedProtocol
            // A fixed configuration wins, then a detected format, otherwise every format in
            // AUTO_ORDER.
            val candidates = when {
                configured != SerialProtocol.AUTO -> listOf(configured)
                current != null -> listOf(current)
                else -> AUTO_ORDER
            }
            var match: Match? = null
            // The first candidate that matches wins, so in AUTO mode the order of AUTO_ORDER
            // decides between formats that could both parse the same bytes.
            for (candidate in candidates) {
                match = extract(candidate)
                if (match != null) break
            }
            if (match != null) {
                repeat(match.consumed) { buffer.removeAt(0) }
                confirmProtocol(match.protocol)
                output += match.event(
                    timestamp = timestamp,
                    receivedElapsedNanos = receivedElapsedNanos,
                    parsedElapsedNanos = System.nanoTime(),
                )
                continue
            }
            // Wait for more bytes if a frame may still be arriving; otherwise drop one byte and resync.
            if (candidates.any(::couldStart)) break
            buffer.removeAt(0)
        }
        // Drops the oldest bytes so that at most MAX_BUFFER of the newest remain.
        if (buffer.size > MAX_BUFFER) buffer.subList(0, buffer.size - MAX_BUFFER).clear()
        return output
    }

    /**
     * P00 to P03 use a single byte, 0xFD to zero and 0xFE to tare, and XS uses ASCII text. The
     * result is null while AUTO detection has not yet settled.
     */
    fun command(zero: Boolean): ByteArray? = when (detectedProtocol ?: configured.takeUnless { it == SerialProtocol.AUTO }) {
        SerialProtocol.P00,
        SerialProtocol.P01,
        SerialProtocol.P02,
        SerialProtocol.P03 -> byteArrayOf(if (zero) 0xFD.toByte() else 0xFE.toByte())
        SerialProtocol.XS -> if (zero) "<ZER@>".toByteArray(Charsets.US_ASCII) else "<TAR@>".toByteArray(Charsets.US_ASCII)
        else -> null
    }

    /**
     * Only P01 gets a second command: '<', the ASCII body, an XOR checksum of the body, then '>'.
     * For example, ZER gives 0x5A^0x45^0x52 = 0x4D, so the frame is 3C 5A 45 52 4D 3E.
     */
    fun supplementalCommand(zero: Boolean): ByteArray? {
        val protocol = detectedProtocol ?: configured.takeUnless { it == SerialProtocol.AUTO }
        if (protocol != SerialProtocol.P01) return null
        val body = if (zero) "ZER" else "TAR"
        val checksum = body.fold(0) { xor, char -> xor xor char.code }
        return byteArrayOf(0x3C) + body.toByteArray(Charsets.US_ASCII) + byteArrayOf(
            checksum.toByte(),
            0x3E,
        )
    }

    private fun confirmProtocol(protocol: SerialProtocol) {
        // Detection is only tracked in AUTO mode before a format is confirmed, so later frames
        // cannot change a settled format.
        if (configured != SerialProtocol.AUTO || detectedProtocol != null) return
        if (detectionCandidate == protocol) {
            detectionCount += 1
        } else {
            detectionCandidate = protocol
            detectionCount = 1
        }
        // For example, the frames P02, P00, P00 confirm P00 on the third frame, because the switch
        // to P00 restarts the count at 1.
        if (detectionCount >= AUTO_CONFIRM_FRAMES) {
            detectedProtocol = protocol
        }
    }

    /**
     * A null result means that this format has no complete, valid frame at the buffer head yet.
     */
    private fun extract(protocol: SerialProtocol): Match? = when (protocol) {
        SerialProtocol.P00 -> fixed(11, protocol, ::parseP00)
        SerialProtocol.P01 -> fixed(16, protocol, ::parseP01)
        SerialProtocol.P02 -> fixed(12, protocol, ::parseP02)
        SerialProtocol.P03 -> parseP03Stream()
        SerialProtocol.XS -> parseXsStream()
        SerialProtocol.AUTO -> null
    }

    /**
     * Returns null both when there are too few bytes and when the parser rejects them; append
     * tells these cases apart with couldStart.
     */
    private fun fixed(size: Int, protocol: SerialProtocol, parser: (ByteArray) -> Parsed?): Match? {
        if (buffer.size < size) return null
        val raw = buffer.take(size).toByteArray()
        val parsed = parser(raw) ?: return null
        return Match(size, protocol, raw, parsed)
    }

    /**
     * The layout is a sign byte, 7 ASCII value characters (trimmed), a flag byte, then CR LF. Flag
     * bits 0 to 3 are stable, zero, tare and overload.
     */
    private fun parseP00(raw: ByteArray): Parsed? {
        if (raw.size != 11 || raw[9].toInt() != 0x0D || raw[10].toInt() != 0x0A) return null
        if (raw[0].toInt() != 0x2B && raw[0].toInt() != 0x2D) return null
        val value = String(raw, 1, 7, Charsets.US_ASCII).trim().toDoubleOrNull() ?: return null
        val flags = raw[8].toInt() and 0xFF
        return Parsed(
            kg = if (raw[0].toInt() == 0x2D) -value else value,
            stable = flags and 0x01 != 0,
            zero = flags and 0x02 != 0,
            tare = flags and 0x04 != 0,
            overload = flags and 0x08 != 0,
        )
    }

    /**
     * The 16 bytes are SOH STX, a mode letter F/S/U, a sign, 6 value characters at 4..9, "kg" at
     * 10..11, a checksum at 12, ETX EOT, then a flag byte. 'S' means stable and 'F' means
     * overload.
     */
    private fun parseP01(raw: ByteArray): Parsed? {
        if (raw[0].toInt() != 0x01 || raw[1].toInt() != 0x02 || raw[13].toInt() != 0x03 || raw[14].toInt() != 0x04) return null
        val mode = raw[2].toInt().toChar()
        if (mode !in "FSU") return null
        // The checksum is accepted over either of two byte ranges.
        val directXor = (1..10).fold(0) { xor, index -> xor xor (raw[index].toInt() and 0xFF) }
        val offsetXor = (2..11).fold(0) { xor, index -> xor xor (raw[index].toInt() and 0xFF) }
        if (raw[12].toInt() and 0xFF !in setOf(directXor, offsetXor)) return null
        if (!String(raw, 10, 2, Charsets.US_ASCII).equals("kg", ignoreCase = true)) return null
        val value = String(raw, 4, 6, Charsets.US_ASCII).trim().toDoubleOrNull() ?: return null
        val signed = if (raw[3].toInt() == 0x2D) -value else value
        val flags = raw[15].toInt() and 0xFF
        return Parsed(
            kg = signed,
            stable = mode == 'S',
            zero = flags and 0x10 != 0,
            tare = flags and 0x20 != 0,
            overload = mode == 'F' || flags and 0x40 != 0,
        )
    }

    /**
     * The 12 bytes are STX, a sign, six digits, a decimal-places digit, two hex checksum
     * characters over bytes 1..8, then ETX. For example, digits 012345 with scale '2' give 12345 /
     * 100 = 123.45 kg.
     */
    private fun parseP02(raw: ByteArray): Parsed? {
        if (raw[0].toInt() != 0x02 || raw[11].toInt() != 0x03 || raw[1].toInt().toChar() !in "+-") return null
        val xor = (1..8).fold(0) { value, index -> value xor (raw[index].toInt() and 0xFF) }
        val expected = String(raw, 9, 2, Charsets.US_ASCII).toIntOrNull(16) ?: return null
        if (xor != expected) return null
        val digits = String(raw, 2, 6, Charsets.US_ASCII)
        if (!digits.all(Char::isDigit)) return null
        // Byte 8 holds the number of decimal places as an ASCII digit.
        val scale = raw[8].toInt() - 0x30
        if (scale !in 0..4) return null
        val value = digits.toLong() / 10.0.pow(scale)
        return Parsed(if (raw[1].toInt() == 0x2D) -value else value)
    }

    /**
     * A frame ends at the first '=' and must be exactly 8 bytes long; if that '=' is anywhere
     * else, this format does not match.
     */
    private fun parseP03Stream(): Match? {
        val delimiter = buffer.indexOf('='.code.toByte())
        if (delimiter < 0) return null
        val length = delimiter + 1
        if (length != 8) return null
        val raw = buffer.take(length).toByteArray()
        // The weight text is sent in reverse character order.
        val value = String(raw, 0, length - 1, Charsets.US_ASCII).reversed().toDoubleOrNull() ?: return null
        return Match(length, SerialProtocol.P03, raw, Parsed(value))
    }

    /**
     * A frame starts with LF CR and a sign byte (space or '-'). It is 9 bytes when byte 8 is a
     * digit and 8 bytes when byte 8 is LF, so at least 9 bytes must be buffered to decide.
     */
    private fun parseXsStream(): Match? {
        if (buffer.size < 9) return null
        if (buffer[0].toInt() != 0x0A || buffer[1].toInt() != 0x0D) return null
        val length = if (buffer[8].toInt().toChar().isDigit()) 9 else if (buffer[8].toInt() == 0x0A) 8 else return null
        val raw = buffer.take(length).toByteArray()
        if (raw[2].toInt() != 0x20 && raw[2].toInt() != 0x2D) return null
        if (!raw.slice(3 until length).all { it.toInt().toChar().isDigit() }) return null
        // Weight is sent in grams.
        val grams = String(raw, 3, length - 3, Charsets.US_ASCII).toLongOrNull() ?: return null
        // For example, sign '-' with digits 012345 gives -12345 g, which is -12.345 kg.
        val kg = grams / 1000.0 * if (raw[2].toInt() == 0x2D) -1 else 1
        return Match(length, SerialProtocol.XS, raw, Parsed(kg, overload = false))
    }

    /**
     * True when the buffer may be the start of a frame that is not yet complete, which makes
     * append wait instead of dropping a byte.
     */
    private fun couldStart(protocol: SerialProtocol): Boolean = when (protocol) {
        SerialProtocol.P00 -> buffer.size < 11 && buffer[0].toInt().toChar() in "+-"
        SerialProtocol.P01 -> buffer.size < 16 && buffer[0].toInt() == 0x01
        SerialProtocol.P02 -> buffer.size < 12 && buffer[0].toInt() == 0x02
        SerialProtocol.P03 -> buffer.size <= 7 && buffer.all { it.toInt().toChar() in "0123456789.+-" }
        SerialProtocol.XS -> buffer.size < 9 && buffer[0].toInt() == 0x0A
        SerialProtocol.AUTO -> false
    }

    /**
     * A null flag means that the format does not report that state.
     */
    private data class Parsed(
        val kg: Double,
        val stable: Boolean? = null,
        val zero: Boolean? = null,
        val tare: Boolean? = null,
        val overload: Boolean? = null,
    )

    private data class Match(
        val consumed: Int,
        val protocol: SerialProtocol,
        val raw: ByteArray,
        val parsed: Parsed,
    ) {
        /**
         * Events are always marked valid, and the raw hex covers exactly the consumed frame bytes.
         */
        fun event(timestamp: Long, receivedElapsedNanos: Long, parsedElapsedNanos: Long) = WeightEvent(
            timestamp = timestamp,
            protocol = protocol,
            weightKg = parsed.kg,
            stable = parsed.stable,
            zero = parsed.zero,
            tare = parsed.tare,
            overload = parsed.overload,
            rawHex = raw.toHex(),
            valid = true,
            receivedElapsedNanos = receivedElapsedNanos,
            parsedElapsedNanos = parsedElapsedNanos,
        )
    }

    companion object {
        private const val MAX_BUFFER = 4096
        private const val AUTO_CONFIRM_FRAMES = 2
        private val AUTO_ORDER = listOf(
            SerialProtocol.P01,
            SerialProtocol.P02,
            SerialProtocol.P00,
            SerialProtocol.XS,
            SerialProtocol.P03,
        )
    }
}
