/*
 * Robolectric tests for the serial device from POSConnect, run over a plain temporary file in
 * place of a tty. Bytes the port writes land in the file, and text appended with answer() is what
 * the port reads back. The tests cover a synchronous connect with CPCL label, status and MAC
 * commands, the rejection of bad connect strings, and the asynchronous send queue with
 * transactions, one-shot reads, a read loop and close. A new port exists for each test instance
 * and is closed in tearDown. The listener records every connect status the port reports.
 */
package net.posprinter

import android.graphics.Bitmap
import android.graphics.Color
import com.elvano.smartscale.sdk.waitFor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

/** Serial printer ports over a plain file: what the port writes lands in it, what is appended is read back. */
@RunWith(RobolectricTestRunner::class)
class PrinterPortTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var device: File
    private val port = POSConnect.createDevice(POSConnect.DEVICE_TYPE_SERIAL)
    private val statuses = mutableListOf<Int>()
    /**
     * Statuses can arrive from the port's own threads, so the list is only touched under its lock.
     */
    private val listener = IConnectListener { status, _, _ -> synchronized(statuses) { statuses += status } }

    @Before
    fun setUp() {
        // Each test starts with an empty device file named ttyS1.
        device = folder.newFile("ttyS1")
    }

    @After
    fun tearDown() = port.close()

    private fun written() = String(device.readBytes())
    /**
     * Appending keeps earlier written bytes, so written() returns both what was sent and what was
     * answered, in order.
     */
    private fun answer(text: String) = FileOutputStream(device, true).use { it.write(text.toByteArray()) }

    @Test
    fun cpclLabelStatusAndMacOverASyncSerialPort() {
        // The connect string is the device path and the baud rate, joined by a comma.
        assertTrue(port.connectSync("${device.path},9600", listener))
        val printer = CPCLPrinter(port)
        val logo = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888).apply {
            setPixel(0, 0, Color.BLACK)
            setPixel(1, 0, Color.WHITE)
        }
        printer.initializePrinter(400).addQRCode(10, 20, "hello").addEGraphics(5, 6, 100, logo).addPrint()
        // Every line ends in CR LF. The 2x1 logo packs into one byte-wide row; its black first
        // pixel sets the high bit, which gives the data 80 at position 5,6.
        assertEquals("! 0 200 200 400 1\r\nBARCODE QR 10 20 M 2 U 6\r\nMA,hello\r\nENDQR\r\n" +
            "EXPANDED-GRAPHICS 1 1 5 6 80\r\nPRINT\r\n", written())

        val status = mutableListOf<Int>()
        // The first status query waits up to 1000 ms and gets the 0x04 byte that is appended after
        // 300 ms. The second query waits 300 ms with no answer and reports -1.
        thread { Thread.sleep(300); answer("\u0004") }
        printer.printerStatus(1000) { status += it }
        printer.printerStatus(300) { status += it }
        assertEquals(listOf(4, -1), status)
        // Each query writes ESC h, and the 0x04 answer that was appended sits between the two
        // queries in the file.
        assertTrue(written().endsWith("\u001bh\u0004\u001bh"))

        var mac: String? = null
        thread { Thread.sleep(300); answer("MAC=00:11:22:33:44:55\r\n") }
        // getBtMac sends BT GETMAC and must pass back only the text after MAC=, without the CR LF.
        printer.getBtMac(3000) { mac = it }
        assertEquals("00:11:22:33:44:55", mac)
        assertTrue(written().contains("BT GETMAC\r\n"))
        // Exactly one connect status, 0, is reported for the whole test.
        assertEquals(listOf(0), statuses)
    }

    @Test
    fun badConnectInfoFailsTheOpen() {
        // A connect string with no baud part and a path inside a missing folder must each fail and
        // report -1.
        assertFalse(port.connectSync("nofile", listener))
        assertFalse(port.connectSync("${folder.root.path}/missing/ttyS9,9600", listener))
        assertFalse(port.isConnect)
        assertEquals(listOf(-1, -1), statuses)
        // Sending on a port that never opened returns -1.
        assertEquals(-1, port.sendSync(byteArrayOf(1)))
    }

    @Test
    fun asyncPortQueuesHoldsTransactionsReadsAndCloses() {
        port.connect("${device.path},9600", listener)
        // An asynchronous connect reports status 0 from another thread, so the test polls for it.
        waitFor("open") { synchronized(statuses) { statuses == listOf(0) } }
        val sentLengths = mutableListOf<Int>()
        // The send callback receives the byte count of each queued send.
        port.setSendCallback { sentLengths += it }
        port.sendData("ABC".toByteArray())
        waitFor("queued send") { written() == "ABC" && sentLengths == listOf(3) }

        // While a transaction is held, sends are held back. clearTransaction drops what was held,
        // so "dropped" never appears. setTransaction(false) flushes the rest before it returns, as
        // the immediate check shows.
        port.setTransaction(true)
        port.sendData("dropped".toByteArray())
        port.clearTransaction()
        port.sendData(listOf("DE".toByteArray(), "F".toByteArray()))
        Thread.sleep(100)
        assertEquals("ABC", written())
        port.setTransaction(false)
        assertEquals("ABCDEF", written())

        // With nothing to read, readSync returns an empty array after the timeout; null appears
        // only after close.
        assertArrayEquals(byteArrayOf(), port.readSync(300))
        answer("xy")
        var read: String? = null
        port.readData(1000) { read = String(it) }
        waitFor("read") { read == "xy" }

        val looped = StringBuilder()
        port.startReadLoop { looped.append(String(it)) }
        answer("z")
        waitFor("read loop") { looped.toString() == "z" }
        // While a read loop runs, a one-shot read is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { port.readData(100) {} }
        port.stopReadLoop()
        port.startReadLoop {}
        port.stopReadLoop()
        // Stopping a loop, even one that was started and stopped at once, must free the port for
        // one-shot reads. The sleep gives the stopped loop time to end before "w" is appended.
        Thread.sleep(100)
        answer("w")
        read = null
        port.readData(1000) { read = String(it) }
        waitFor("read after a stopped loop") { read == "w" }

        // After close the port reports disconnected, sends return -1 and reads return null.
        port.close()
        assertFalse(port.isConnect)
        assertEquals(-1, port.sendSync(byteArrayOf(1)))
        assertNull(port.readSync(300))
    }
}
