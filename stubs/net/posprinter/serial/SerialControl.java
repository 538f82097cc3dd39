/*
 * Stand-in for the printer library's native serial layer, which is not served by any registry.
 * It opens the device file once for reading and writing and hands out its streams; the line
 * settings (baud rate, flags) are left as the device already has them.
 */
package net.posprinter.serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialControl {
    private final RandomAccessFile device;
    private final InputStream input;
    private final OutputStream output;

    public SerialControl(File device, int baudRate, int flags) throws IOException {
        this.device = new RandomAccessFile(device, "rw");
        this.input = new FileInputStream(this.device.getFD());
        this.output = new FileOutputStream(this.device.getFD());
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        try {
            device.close();
        } catch (IOException ignored) {
        }
    }
}
