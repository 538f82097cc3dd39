/*
 * Finds serial endpoints from board UART device nodes and USB host devices, opens one chosen
 * endpoint, and runs a background read loop that feeds received bytes into a protocol engine. At
 * most one port is active at a time. The `active` reference is the shared handle that the read
 * loop, scheduled writes and failure handling compare by identity, so stale work stops once the
 * port is replaced or closed. Connection state reaches the state listener through updateState and
 * failPort, while raw TX/RX bytes and parsed weight events go to their own listeners. A USB
 * endpoint needs permission from requestUsbPermission before open can succeed, and release shuts
 * the executors down.
 */
package com.elvano.smartscale.sdk

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import com.hoho.android.usbserial.driver.Ch34xSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.posin.device.SDK
import com.posin.device.SerialPort
import com.posin.device.SerialPortConfiguration
import com.posin.device.SerialPortFinder
import com.elvano.smartscale.sdk.protocol.ScaleProtocolEngine

import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

internal class SerialController(private val context: Context) {
    /**
     * Runs readLoop. Because it has one thread, a loop queued by a later open starts only after
     * the earlier loop has returned.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Kept apart from the read executor so delayed supplemental commands are not held up by a
     * blocking read.
     */
    private val commandExecutor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Shared by TX and RX raw events, so their order across both directions can be recovered; the
     * first event gets 1.
     */
    private val sequence = AtomicLong()
    private val engine = ScaleProtocolEngine()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null while disconnected. Loops and delayed writes compare it by identity (`===`) against the
     * port they captured, to tell whether that port is still current.
     */
    @Volatile private var active: ActivePort? = null
    private var permissionCallback: ((SdkResult<Unit>) -> Unit)? = null
    private var permissionReceiver: BroadcastReceiver? = null
    private var rawListener: ((RawSerialEvent) -> Unit)? = null
    private var weightListener: ((WeightEvent) -> Unit)? = null
    @Volatile private var currentState = SerialState(SerialConnectionState.DISCONNECTED)
    @Volatile private var stateListener: ((SerialState) -> Unit)? = null
    /**
     * Returns a copy that uses the engine's detected protocol when it has one, and otherwise the
     * protocol stored in currentState.
     */
    val state: SerialState get() = currentState.copy(detectedProtocol = engine.detectedProtocol ?: currentState.detectedProtocol)

    fun setRawListener(listener: ((RawSerialEvent) -> Unit)?) { rawListener = listener }

    fun setWeightListener(listener: ((WeightEvent) -> Unit)?) { weightListener = listener }

    fun setStateListener(listener: ((SerialState) -> Unit)?) {
        stateListener = listener
        // Delivers the current state at once, so a new listener does not wait for the next change;
        // exceptions it throws are swallowed.
        listener?.let { runCatching { it(state) } }
    }

    /**
     * Merges three path sources: the board SDK finder, a /dev scan and the fixed known nodes that
     * exist. It deduplicates and sorts them, keeps accepted nodes and adds one descriptor per USB
     * driver port. Any exception becomes SERIAL_ENUM_FAILED.
     */
    fun listEndpoints(): SdkResult<List<SerialEndpoint>> = runCatching {
        // Isolated so that a failing board SDK yields no board paths but still lets the /dev scan
        // and USB enumeration run.
        val boardPaths = runCatching {
            SDK.init(context)
            SerialPortFinder.newInstance().allDevicesPath?.toList().orEmpty()
        }.getOrDefault(emptyList())
        // A path reported by two sources, such as /dev/ttyS1 from the finder and from the known
        // list, appears once after distinct().
        val paths = (boardPaths + discoverDeviceNodes() + KNOWN_DEVICE_NODES.filter { File(it).exists() })
            .distinct()
            .sorted()
        val nodes = paths.mapNotNull(::deviceNode)
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // A driver exposing two ports yields two descriptors with portIndex 0 and 1, sharing
        // deviceId and path.
        val usbHostPorts = findUsbDrivers(usbManager).flatMap { driver ->
            driver.ports.mapIndexed { portIndex, _ ->
                UsbHostPortDescriptor(
                    deviceId = driver.device.deviceId,
                    deviceName = driver.device.deviceName,
                    displayName = driver.device.productName ?: "USB serial ${driver.device.deviceName}",
                    vendorId = driver.device.vendorId,
                    productId = driver.device.productId,
                    portIndex = portIndex
                )
            }
        }
        SerialEndpointResolver.merge(nodes, usbHostPorts).also { resolved ->
            Log.i(TAG, "Serial endpoints: ${resolved.joinToString { "${it.displayName}[${it.transport}]" }}")
        }
    }.fold(
        onSuccess = { SdkResult.success(it) },
        onFailure = { SdkResult.failure("SERIAL_ENUM_FAILED", it.message ?: "Unable to enumerate serial devices") },
    )

    @Synchronized
    fun open(config: SerialConfig): SdkResult<SerialState> {
        // Validation and endpoint lookup happen before close(), so a rejected config or a vanished
        // endpoint leaves the current connection untouched.
        val invalid = validate(config)
        if (invalid != null) return SdkResult.failure("SERIAL_CONFIG_UNSUPPORTED", invalid)
        // The endpoint is resolved again by id from a fresh enumeration, so ids from an old list
        // fail if the device is gone.
        val endpoint = listEndpoints().data?.firstOrNull { it.id == config.endpointId }
            ?: return SdkResult.failure("SERIAL_ENDPOINT_NOT_FOUND", "Serial endpoint is no longer available; refresh the list")
        close()
        updateState(SerialState(SerialConnectionState.CONNECTING))
        return runCatching {
            val port = when (SerialEndpointResolver.openRoute(endpoint)) {
                SerialOpenRoute.BOARD_UART -> openDeviceNode(endpoint, config)
                SerialOpenRoute.USB_HOST -> openUsb(endpoint, config)
            }
            // Must be assigned before the read loop is queued, because readLoop exits at once when
            // active is not its port.
            active = port
            // The engine is reset to the configured protocol before any bytes can arrive from the
            // new loop.
            engine.reset(config.protocol)
            updateState(SerialState(SerialConnectionState.CONNECTED, effectiveConfig = config))
            executor.execute { readLoop(port) }
            SdkResult.success(currentState)
        }.getOrElse {
            // openUsb throws SecurityException when permission is missing; this case gets its own
            // code so callers can run requestUsbPermission.
            if (it is SecurityException) {
                updateState(SerialState(SerialConnectionState.ERROR, errorCode = "USB_PERMISSION_REQUIRED", message = "USB permission is required"))
                SdkResult.failure("USB_PERMISSION_REQUIRED", it.message ?: "USB permission is required")
            } else updateState(SerialState(SerialConnectionState.ERROR, errorCode = "SERIAL_OPEN_FAILED", message = it.message ?: "Unable to open serial port")).let {
                SdkResult.failure("SERIAL_OPEN_FAILED", currentState.message)
            }
        }
    }

    /**
     * The callback runs synchronously for early outcomes (not found, wrong transport, already
     * granted, in progress). Otherwise it runs later from the broadcast receiver or the timeout.
     * Only one request can be pending, because a non-null permissionReceiver marks it.
     */
    @Synchronized
    fun requestUsbPermission(endpointId: String, callback: (SdkResult<Unit>) -> Unit) {
        val endpoint = listEndpoints().data?.firstOrNull { it.id == endpointId } ?: run {
            callback(SdkResult.failure("SERIAL_ENDPOINT_NOT_FOUND", "Serial endpoint is no longer available; refresh the list"))
            return
        }
        if (endpoint.transport != SerialTransportType.USB_SERIAL) {
            callback(SdkResult.failure("USB_PERMISSION_NOT_REQUIRED", "The selected endpoint is not a USB serial device"))
            return
        }
        // Ids with the "node:" prefix have no USB host device to ask about; openUsb rejects them
        // the same way.
        if (endpoint.id.startsWith("node:")) {
            callback(SdkResult.failure("USB_HOST_ENDPOINT_UNAVAILABLE", "${endpoint.path} is not mapped to an Android USB host device; check the USB host connection"))
            return
        }
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Matched by deviceName, which listEndpoints stored as the endpoint path for USB host
        // ports.
        val device = usbManager.deviceList.values.firstOrNull { it.deviceName == endpoint.path } ?: run {
            callback(SdkResult.failure("SERIAL_ENDPOINT_NOT_FOUND", "USB serial device is no longer attached"))
            return
        }
        if (usbManager.hasPermission(device)) {
            callback(SdkResult.success(message = "USB serial permission already granted"))
            return
        }
        if (permissionReceiver != null) {
            callback(SdkResult.failure("USB_PERMISSION_IN_PROGRESS", "Another USB serial permission request is in progress"))
            return
        }
        // Scoped by package name, and the receiver drops any other action.
        val action = "${context.packageName}.smartscale.USB_SERIAL_PERMISSION"
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, data: Intent) {
                if (data.action != action) return
                finishPermissionRequest(
                    if (data.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                        SdkResult.success(message = "USB serial permission granted")
                    else SdkResult.failure("USB_PERMISSION_DENIED", "USB serial permission was denied"),
                )
            }
        }
        // Stored before registering and requesting, so the receiver, the timeout or release can
        // find and finish this request.
        permissionReceiver = receiver
        permissionCallback = callback
        ContextCompat.registerReceiver(context, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        // The system adds the grant result as an extra, so the intent has to stay mutable.
        val pending = PendingIntent.getBroadcast(
            context,
            device.deviceId,
            Intent(action).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        // The PendingIntent uses deviceId as its request code. With FLAG_UPDATE_CURRENT, repeated
        // requests for the same device reuse one PendingIntent.
        usbManager.requestPermission(device, pending)
        // After 30,000 ms this fails the request with a timeout, but only if this receiver is
        // still pending. The identity check keeps an earlier request's timer from ending a later
        // request.
        mainHandler.postDelayed({
            if (permissionReceiver === receiver) finishPermissionRequest(
                SdkResult.failure("USB_PERMISSION_TIMEOUT", "USB serial permission request timed out"),
            )
        }, USB_PERMISSION_TIMEOUT_MS)
    }

    /**
     * Clears active first so the read loop and scheduled supplements see the port is gone. Close
     * errors are ignored and the engine is reset with no protocol. It always reports DISCONNECTED
     * and success, even when nothing was open.
     */
    @Synchronized
    fun close(): SdkResult<Unit> {
        val port = active
        active = null
        runCatching { port?.close() }
        engine.reset()
        updateState(SerialState(SerialConnectionState.DISCONNECTED))
        return SdkResult.success()
    }

    /**
     * The engine turns `zero` into protocol bytes, or null when the protocol lacks the command.
     * Some protocols add a supplemental frame, which is sent P01_SUPPLEMENT_DELAY_MS later on the
     * scheduled executor.
     */
    fun command(zero: Boolean): SdkResult<Unit> {
        val port = active ?: return SdkResult.failure("SERIAL_NOT_CONNECTED", "Serial port is not connected")
        val bytes = engine.command(zero) ?: return SdkResult.failure("COMMAND_UNSUPPORTED", "The active protocol does not define this command")
        return runCatching {
            port.write(bytes)
            emitRaw(SerialDirection.TX, bytes)
            engine.supplementalCommand(zero)?.let { supplement ->
                commandExecutor.schedule(
                    {
                        // Skips the supplement if the port was closed or replaced during the
                        // delay. A failed supplement write fails the port even though this call
                        // already returned success.
                        if (active === port) {
                            runCatching {
                                port.write(supplement)
                                emitRaw(SerialDirection.TX, supplement)
                            }.onFailure { error -> failPort(port, "SERIAL_WRITE_FAILED", error.message ?: "Serial write failed") }
                        }
                    },
                    P01_SUPPLEMENT_DELAY_MS,
                    TimeUnit.MILLISECONDS,
                )
            }
            SdkResult.success<Unit>(message = "Command sent")
        }.getOrElse {
            // A failed write tears the port down through failPort, moving the state to ERROR,
            // before the failure is returned.
            failPort(port, "SERIAL_WRITE_FAILED", it.message ?: "Serial write failed")
            SdkResult.failure("SERIAL_WRITE_FAILED", it.message ?: "Serial write failed")
        }
    }

    fun sendRaw(bytes: ByteArray): SdkResult<Unit> {
        // Checked before the connection, so an empty array gives HEX_COMMAND_EMPTY even while
        // disconnected.
        if (bytes.isEmpty()) return SdkResult.failure("HEX_COMMAND_EMPTY", "Command must contain at least one byte")
        val port = active ?: return SdkResult.failure("SERIAL_NOT_CONNECTED", "Serial port is not connected")
        return runCatching {
            port.write(bytes)
            emitRaw(SerialDirection.TX, bytes)
            SdkResult.success<Unit>(message = "Raw command sent")
        }.getOrElse {
            failPort(port, "SERIAL_WRITE_FAILED", it.message ?: "Serial write failed")
            SdkResult.failure("SERIAL_WRITE_FAILED", it.message ?: "Serial write failed")
        }
    }

    fun release() {
        // The pending permission request is finished first so its callback gets SDK_RELEASED.
        // close() then reports DISCONNECTED while the listeners are still set, and shutdownNow
        // interrupts the read thread, which readLoop checks.
        finishPermissionRequest(SdkResult.failure("SDK_RELEASED", "SDK has been released"))
        close()
        executor.shutdownNow()
        commandExecutor.shutdownNow()
        rawListener = null
        weightListener = null
        stateListener = null
    }

    @Synchronized
    private fun finishPermissionRequest(result: SdkResult<Unit>) {
        // Returns when nothing is pending, so whichever of receiver, timeout or release comes
        // second does nothing. The fields are cleared before the callback runs.
        val receiver = permissionReceiver ?: return
        permissionReceiver = null
        runCatching { context.unregisterReceiver(receiver) }
        val callback = permissionCallback
        permissionCallback = null
        callback?.invoke(result)
    }

    /**
     * Returns the first failing rule's message, or null when the config is accepted. For example,
     * a baud rate of 14400 gives "Unsupported baud rate" and dataBits 4 fails the range check.
     */
    private fun validate(config: SerialConfig): String? = when {
        config.baudRate !in setOf(1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200) -> "Unsupported baud rate"
        config.dataBits !in 5..8 -> "Data bits must be 5, 6, 7, or 8"
        config.stopBits !in setOf(1f, 1.5f, 2f) -> "Stop bits must be 1, 1.5, or 2"
        config.parity == SerialParity.MARK || config.parity == SerialParity.SPACE -> "Mark/Space parity is not supported by the bundled board UART driver"
        config.flowControl != SerialFlowControl.NONE -> "RTS/CTS and XON/XOFF are not supported consistently by the bundled transports"
        else -> null
    }

    private fun openDeviceNode(endpoint: SerialEndpoint, config: SerialConfig): ActivePort {
        SDK.init(context)
        // The MARK, SPACE and non-NONE flow-control branches exist only to make the `when`
        // exhaustive, since validate rejects those values first.
        val parity = when (config.parity) {
            SerialParity.NONE -> 0; SerialParity.ODD -> 1; SerialParity.EVEN -> 2
            SerialParity.MARK, SerialParity.SPACE -> error("validated")
        }
        // Stop-bit codes: 1 maps to 1, 2 maps to 2 and 1.5 maps to 3.
        val stop = when (config.stopBits) { 2f -> 2; 1.5f -> 3; else -> 1 }
        return when (config.flowControl) {
            SerialFlowControl.NONE -> {
                val port = SerialPort.open(
                    SerialPortConfiguration(endpoint.path, config.baudRate, config.dataBits, parity, stop, 0),
                    true,
                )
                StreamPort(port.inputStream, port.outputStream, port::close)
            }
            SerialFlowControl.RTS_CTS, SerialFlowControl.XON_XOFF -> error("validated")
        }
    }

    /**
     * If /dev cannot be listed, listFiles returns null and the result is an empty list.
     */
    private fun discoverDeviceNodes(): List<String> = File("/dev").listFiles()
        ?.asSequence()
        ?.map { it.absolutePath }
        ?.filter(SerialEndpointResolver::acceptsDeviceNode)
        ?.toList()
        .orEmpty()

    private fun deviceNode(path: String): SerialDeviceNode? {
        if (!SerialEndpointResolver.acceptsDeviceNode(path)) return null
        // Only nodes classified as USB serial get vendor and product ids looked up from sysfs;
        // other nodes keep null ids.
        val identity = if (SerialEndpointResolver.transportForNode(path) == SerialTransportType.USB_SERIAL) readUsbIdentity(path) else null
        return SerialDeviceNode(path, identity?.first, identity?.second)
    }

    /**
     * Resolves /sys/class/tty/<name>/device to its canonical directory and walks up at most 10
     * parents until one holds both idVendor and idProduct. For /dev/ttyUSB0 it starts at
     * /sys/class/tty/ttyUSB0/device. No match, a missing parent or any exception gives null.
     */
    private fun readUsbIdentity(path: String): Pair<Int, Int>? = runCatching {
        var current: File? = File("/sys/class/tty/${File(path).name}/device").canonicalFile
        repeat(10) {
            val directory = current ?: return null
            val vendor = readHex(File(directory, "idVendor"))
            val product = readHex(File(directory, "idProduct"))
            if (vendor != null && product != null) return vendor to product
            current = directory.parentFile
        }
        null
    }.getOrNull()

    private fun readHex(file: File): Int? = runCatching {
        // Parses the trimmed text as hex, so a file holding "ff\n" yields 255. A missing file or
        // bad text gives null.
        if (file.isFile) file.readText().trim().toInt(16) else null
    }.getOrNull()

    private fun openUsb(endpoint: SerialEndpoint, config: SerialConfig): ActivePort {
        if (endpoint.id.startsWith("node:")) {
            error("${endpoint.path} is a USB serial node but no Android USB host endpoint is available; check cable and USB host mode")
        }
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // The driver is looked up again by device name, because the device may have been detached
        // since enumeration.
        val driver = findUsbDrivers(usbManager)
            .firstOrNull { it.device.deviceName == endpoint.path }
            ?: error("USB serial device disappeared")
        if (!usbManager.hasPermission(driver.device)) {
            throw SecurityException("USB permission is required before opening ${endpoint.displayName}")
        }
        val connection = usbManager.openDevice(driver.device) ?: error("Unable to open USB device")
        val port = driver.ports.getOrNull(endpoint.portIndex) ?: error("USB serial port index is unavailable")
        // Once openDevice has succeeded, any failure here closes both the port and the connection
        // before rethrowing, so open can map the error.
        try {
            port.open(connection)
            port.setParameters(config.baudRate, config.dataBits, usbStop(config.stopBits), usbParity(config.parity))
            // DTR and RTS are raised on a best-effort basis, and errors are ignored.
            runCatching { port.dtr = true }
            runCatching { port.rts = true }
            return UsbPort(port)
        } catch (error: Throwable) {
            runCatching { port.close() }
            runCatching { connection.close() }
            throw error
        }
    }

    /**
     * The default prober runs first. Devices found only by the fallback table are appended, and
     * deduplication by device name lets the default prober's driver win.
     */
    private fun findUsbDrivers(usbManager: UsbManager): List<UsbSerialDriver> {
        val discovered = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager).toMutableList()
        // Probe extra CH34x IDs as a fallback, skipping devices the default prober already found.
        val fallbackTable = ProbeTable().apply {
            addProduct(CH34X_VID, CH341_PID, Ch34xSerialDriver::class.java)
            addProduct(CH34X_VID, CH340_PID, Ch34xSerialDriver::class.java)
            addProduct(CH34X_VID, CH340_ALT_PID, Ch34xSerialDriver::class.java)
            addProduct(CH34X_VID, CH341_VARIANT_PID, Ch34xSerialDriver::class.java)
            addProduct(CH34X_VID, CH340_VARIANT_PID, Ch34xSerialDriver::class.java)
        }
        UsbSerialProber(fallbackTable).findAllDrivers(usbManager).forEach { candidate ->
            if (discovered.none { it.device.deviceName == candidate.device.deviceName }) discovered += candidate
        }
        return discovered
    }

    /**
     * Reads 512-byte chunks until the port is replaced or closed, or the thread is interrupted. A
     * count of 0 or below, such as a USB read timeout, just loops again.
     */
    private fun readLoop(port: ActivePort) {
        val buffer = ByteArray(512)
        try {
            while (active === port && !Thread.currentThread().isInterrupted) {
                val count = port.read(buffer)
                if (count <= 0) continue
                // Both timestamps are taken once per chunk and shared by the weight events and the
                // raw event, so they line up.
                val receivedAtElapsedNanos = System.nanoTime()
                val receivedAtEpochMillis = System.currentTimeMillis()
                // Copied because buffer is reused on the next read.
                val chunk = buffer.copyOf(count)
                // Weight events for a chunk are delivered before that chunk's RX raw event.
                engine.append(chunk, receivedAtEpochMillis, receivedAtElapsedNanos).forEach { weightListener?.invoke(it) }
                emitRaw(SerialDirection.RX, chunk, receivedAtEpochMillis, receivedAtElapsedNanos)
            }
        } catch (error: Throwable) {
            // If close() caused this throw, failPort finds active already changed and does
            // nothing.
            failPort(port, "SERIAL_READ_FAILED", error.message ?: "Serial read failed")
        }
    }

    /**
     * Acts only if the port is still active. The state change happens under the lock, while
     * closing and notifying happen outside it. The ERROR state keeps the effective config and
     * detected protocol.
     */
    private fun failPort(port: ActivePort, code: String, message: String) {
        val notification = synchronized(this) {
            if (active !== port) return
            active = null
            SerialState(
                SerialConnectionState.ERROR,
                effectiveConfig = currentState.effectiveConfig,
                detectedProtocol = engine.detectedProtocol,
                errorCode = code,
                message = message,
            ).also { currentState = it }
        }
        runCatching { port.close() }
        notifyState(notification)
    }

    private fun updateState(newState: SerialState) { currentState = newState; notifyState(newState) }
    /**
     * Listener exceptions are swallowed so a faulty listener cannot break reads, writes or state
     * changes.
     */
    private fun notifyState(newState: SerialState) { stateListener?.let { runCatching { it(newState) } } }
    /**
     * TX callers take the default timestamps at call time. The bytes are copied again so each
     * event owns its array.
     */
    private fun emitRaw(
        direction: SerialDirection,
        bytes: ByteArray,
        epochMillis: Long = System.currentTimeMillis(),
        elapsedNanos: Long = System.nanoTime(),
    ) {
        rawListener?.invoke(
            RawSerialEvent(
                sequence.incrementAndGet(),
                epochMillis,
                direction,
                bytes.copyOf(),
                bytes.toHex(),
                elapsedNanos,
            ),
        )
    }
    private fun usbStop(value: Float) = when (value) { 2f -> 2; 1.5f -> 3; else -> 1 }
    /**
     * Uses the same NONE/ODD/EVEN codes as the board path, plus 3 and 4 for MARK and SPACE, which
     * validate rejects before open.
     */
    private fun usbParity(value: SerialParity) = when (value) {
        SerialParity.NONE -> 0; SerialParity.ODD -> 1; SerialParity.EVEN -> 2
        SerialParity.MARK -> 3; SerialParity.SPACE -> 4
    }

    /**
     * read returns the number of bytes placed in the buffer, and readLoop treats 0 or below as no
     * data.
     */
    private interface ActivePort : Closeable {
        fun read(buffer: ByteArray): Int
        fun write(bytes: ByteArray)
    }

    private class StreamPort(
        private val input: InputStream,
        private val output: OutputStream,
        private val closer: () -> Unit,
    ) : ActivePort {
        override fun read(buffer: ByteArray) = input.read(buffer)
        /**
         * Flushed after every write so commands leave at once.
         */
        override fun write(bytes: ByteArray) { output.write(bytes); output.flush() }
        /**
         * Stream close errors are ignored. Exceptions from closer propagate, and callers wrap
         * close in runCatching.
         */
        override fun close() { runCatching { input.close() }; runCatching { output.close() }; closer() }
    }

    private class UsbPort(private val port: UsbSerialPort) : ActivePort {
        /**
         * The 250 ms read timeout lets readLoop recheck active and interruption regularly; writes
         * time out after 1000 ms.
         */
        override fun read(buffer: ByteArray) = port.read(buffer, 250)
        override fun write(bytes: ByteArray) { port.write(bytes, 1000) }
        override fun close() = port.close()
    }

    companion object {
        /**
         * These vendor and product ids feed only the fallback probe table in findUsbDrivers.
         */
        private const val CH34X_VID = 6790
        private const val CH341_PID = 29987
        private const val CH340_PID = 21795
        private const val CH340_ALT_PID = 29986
        private const val CH341_VARIANT_PID = 30019
        private const val CH340_VARIANT_PID = 30018
        private const val TAG = "SmartScaleSerial"
        private const val P01_SUPPLEMENT_DELAY_MS = 80L
        private const val USB_PERMISSION_TIMEOUT_MS = 30_000L
        /**
         * Holds 24 candidate paths, indices 0 to 7 for each of three prefixes. listEndpoints uses
         * only those that exist.
         */
        private val KNOWN_DEVICE_NODES = buildList {
            repeat(8) { index ->
                add("/dev/ttyUSB$index")
                add("/dev/ttyACM$index")
                add("/dev/ttyS$index")
            }
        }
    }
}
