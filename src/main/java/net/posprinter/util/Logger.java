/*
 * Writes library logs through android.util.Log. logMessage and logBytes log at debug level under
 * the fixed POSPrinter tag, with the caller's tag folded into the message. logWithTag logs a
 * warning under the caller's own tag.
 */
package net.posprinter.util;

import android.util.Log;

import java.util.List;

public final class Logger {
    private static final String TAG = "POSPrinter";

    private Logger() {
    }

    public static void logMessage(String tag, String message) {
        Log.d(TAG, tag + ": " + message);
    }

    public static void logWithTag(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logCommands(List<byte[]> commands) {
        for (byte[] command : commands) logBytes(command);
    }

    public static void logBytes(byte[] data) {
        // Each command is logged as hex with no separators, as ByteUtils.toHex produces it.
        Log.d(TAG, "send " + ByteUtils.toHex(data));
    }
}
