/*
 * Drives one USB label printer through POSConnect: list enumerates devices, connect opens one by
 * identifier and reports the result through a callback, and printTestPage sends a TSPL test label
 * stamped with the current time. The library is initialised once per controller, before
 * enumeration or connection. The connection field and the state together decide whether printing
 * may proceed.
 */
package com.elvano.smartscale.sdk

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.posprinter.IDeviceConnection
import net.posprinter.POSConnect
import net.posprinter.TSPLPrinter

class PrinterController(private val context: Context) {
    private var connection: IDeviceConnection? = null
    private var initialized = false
    var state: PrinterState = PrinterState.DISCONNECTED
        private set

    fun list(): SdkResult<List<PrinterDeviceInfo>> = try {
        init()
        // Each enumerated device string serves as both identifier and display name.
        SdkResult.success(POSConnect.getUsbDevices(context).map { PrinterDeviceInfo(it, it) })
    } catch (t: Throwable) { SdkResult.failure("PRINTER_ENUM_FAILED", t.message ?: "Unable to enumerate USB printers") }

    fun connect(id: String, callback: (SdkResult<PrinterState>) -> Unit) {
        try {
            // Closing any earlier connection first keeps at most one tracked connection per
            // controller.
            init(); disconnect(); state = PrinterState.CONNECTING
            val device = POSConnect.createDevice(POSConnect.DEVICE_TYPE_USB)
            device.connect(id) { code, _, msg ->
                // 0: connected; -1 and 4: connection failed or interrupted
                when (code) {
                    // Codes other than those listed leave state at CONNECTING and do not invoke
                    // the callback.
                    0 -> { state = PrinterState.CONNECTED; callback(SdkResult.success(state)) }
                    -1, 4 -> { state = PrinterState.ERROR; callback(SdkResult.failure("PRINTER_CONNECT_FAILED", msg ?: "Printer connection failed")) }
                }
            }
            // Stored before the result arrives, so printTestPage must also check state.
            connection = device
        } catch (t: Throwable) { state = PrinterState.ERROR; callback(SdkResult.failure("PRINTER_CONNECT_FAILED", t.message ?: "Printer connection failed")) }
    }

    /**
     * Close errors are ignored, so state always ends DISCONNECTED.
     */
    fun disconnect(): SdkResult<Unit> { try { connection?.close() } catch (_: Throwable) {}; connection = null; state = PrinterState.DISCONNECTED; return SdkResult.success() }
    fun printTestPage(): SdkResult<Unit> {
        val c = connection ?: return SdkResult.failure("PRINTER_NOT_CONNECTED", "Printer is not connected")
        // A connection already exists while still CONNECTING, hence this second check.
        if (state != PrinterState.CONNECTED) return SdkResult.failure("PRINTER_NOT_CONNECTED", "Printer is not connected")
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        return try {
            // The label is 60 by 40 mm with a 2 mm gap, and every text row starts at x 20.
            TSPLPrinter(c).sizeMm(60.0,40.0).gapMm(2.0,0.0).codePage("UTF-8").cls()
                .text(20,20,"TSS24.BF2",0,1,1,"智能秤硬件测试")
                .text(20,65,"3",0,1,1,"SmartScale SDK")
                .text(20,100,"3",0,1,1,"1234567890")
                .text(20,135,"3",0,1,1,now)
                .print(1)
            SdkResult.success(message = "TSPL command sent; physical output requires hardware verification")
        } catch (t: Throwable) { SdkResult.failure("PRINTER_SEND_FAILED", t.message ?: "Unable to send TSPL command") }
    }
    fun release() { disconnect() }
    private fun init() { if (!initialized) { POSConnect.init(context.applicationContext); initialized = true } }
}
