package net.posprinter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Base of the command-language printers: turns command text into bytes in the printer's code
 * page and hands them to the connection.
 */
public abstract class BasePrinter {
    protected IDeviceConnection port;
    /** Text is sent as GBK until a printer switches its code page. */
    protected Charset charset = Charset.forName("GBK");

    protected BasePrinter(IDeviceConnection port) {
        this.port = port;
    }

    public BasePrinter sendData(byte[] data) {
        if (port != null) port.sendData(data);
        return this;
    }

    public BasePrinter sendData(List<byte[]> data) {
        if (port != null) port.sendData(data);
        return this;
    }

    protected byte[] toBytes(String text) {
        return text.getBytes(charset);
    }

    protected void writeTo(ByteArrayOutputStream bos, byte[] data) {
        bos.write(data, 0, data.length);
    }

    protected void flush() {
    }
}
