package net.posprinter;

import java.nio.charset.Charset;

/**
 * Builds TSPL label commands, one line each, and sends every command as soon as it is added.
 */
public class TSPLPrinter extends BasePrinter {

    public TSPLPrinter(IDeviceConnection port) {
        super(port);
    }

    private TSPLPrinter command(String line) {
        sendData(toBytes(line + "\r\n"));
        return this;
    }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    /** Label width and height in millimetres. */
    public TSPLPrinter sizeMm(double width, double height) {
        return command("SIZE " + number(width) + " mm," + number(height) + " mm");
    }

    /** Gap between labels and its offset, in millimetres. */
    public TSPLPrinter gapMm(double gap, double offset) {
        return command("GAP " + number(gap) + " mm," + number(offset) + " mm");
    }

    /** Selects the printer's code page; later text is encoded in it when Java knows the name. */
    public TSPLPrinter codePage(String page) {
        if (Charset.isSupported(page)) charset = Charset.forName(page);
        return command("CODEPAGE " + page);
    }

    /** Clears the image buffer. */
    public TSPLPrinter cls() {
        return command("CLS");
    }

    public TSPLPrinter text(int x, int y, String font, int rotation, int xMultiplication, int yMultiplication, String content) {
        return command("TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xMultiplication + ","
                + yMultiplication + ",\"" + content + "\"");
    }

    /** Prints the buffer the given number of times. */
    public TSPLPrinter print(int count) {
        return command("PRINT " + count);
    }
}
