/*
 * Serial implementation of BasePort that opens a device through SerialControl and hands its
 * streams to the base class's read and write paths. openPort parses a comma-separated string, and
 * writeBytes writes straight to the output stream. readPacket, readAvailable and clearInput read
 * only what the input stream reports as available, so none of them waits for data. Read errors are
 * reported through notifyConnectLost; write errors mark the port closed and return
 * WriteDataFailed.
 */
package net.posprinter.port;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import net.posprinter.POSConnect;
import net.posprinter.result.PortResult;
import net.posprinter.result.PortStatus;
import net.posprinter.serial.SerialControl;
import net.posprinter.util.Logger;

public class SerialPort2 extends BasePort {
    private SerialControl serialControl;
    private InputStream inputStream;
    private OutputStream outputStream;

    @Override
    public PortResult openPort(String connectInfo) {
        try {
            // The first field is used as the device file path and the second is parsed as an int
            // for SerialControl; later fields are ignored, and a non-numeric second field ends in
            // the exception branch with OpenPortFailed.
            String[] data = connectInfo.split(",");
            if (data.length < 2) {
                return new PortResult(PortStatus.OpenPortFailed, "info Format error!");
            }
            serialControl = new SerialControl(new File(data[0]), Integer.parseInt(data[1]), 0);
            outputStream = serialControl.getOutputStream();
            inputStream = serialControl.getInputStream();
            // opened is set only after both streams are obtained, so a failure partway through
            // leaves the port closed.
            opened = true;
        } catch (Exception e) {
            Logger.logWithTag("SerialPort", "OpenPort Exception:" + e.getMessage());
            e.printStackTrace();
            return new PortResult(PortStatus.OpenPortFailed, e.getMessage());
        }
        return new PortResult(PortStatus.OpenPortSuccess, "Open Serial port success !\n");
    }

    @Override
    public PortResult writeBytes(byte[] data, int offset, int count) {
        if (opened == false)
            return new PortResult(PortStatus.WriteDataFailed, "serial port was closed !\n");
        else {
            try {
                outputStream.write(data, offset, count);

            } catch (IOException e) {
                Logger.logWithTag("SerialPort", "Write2 Exception:" + e.getMessage());
                // Marking the port closed makes later writes and reads fail fast; the caller,
                // sendSync or SendThread, decides how to report the loss.
                opened = false;
                return new PortResult(PortStatus.WriteDataFailed, e.toString());
            }
            return new PortResult(PortStatus.WriteDataSuccess, "Send " + count + " bytes .\n", count);
        }
    }

    @Override
    public void closePort(){
        // opened is cleared only when an output stream exists. Each resource is closed separately
        // so a failure on one still closes the rest, and every reference is nulled before the next
        // openPort.
        if (outputStream != null) {
            opened = false;
            try {
                outputStream.close();
            } catch (IOException e) {
                Logger.logWithTag("SerialPort", "ClosePort1 Exception:" + e.getMessage());
                e.printStackTrace();
            }
            outputStream = null;
        }
        if (inputStream!=null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.logWithTag("SerialPort", "ClosePort2 Exception:" + e.getMessage());
                e.printStackTrace();
            }
            inputStream = null;
        }
        if (serialControl != null) {
            serialControl.close();
            serialControl = null;
        }
    }

    @Override
    public void clearInput() {
        super.clearInput();
        // Reads and discards bytes in the amounts available() reports until it reports zero or the
        // port closes.
        while (opened && inputStream!=null) {
            try {
                int count = inputStream.available();
                if (count > 0) {
                    byte[] t = new byte[count];
                    inputStream.read(t, 0, count);
                } else return;
            } catch (IOException e) {
                notifyConnectLost(e.getMessage());
                Logger.logWithTag("SerialPort", "clearInput Exception:" + e.getMessage());
            }
        }
    }

    @Override
    public PortResult readPacket() {
        if (!opened || serialControl == null) {
            Logger.logWithTag("SerialPort", "read port was close");
            return new PortResult(PortStatus.ReadDataFailed, "Serial port was close !\n");
        } else {
            try {
                int count = inputStream.available();
                // Reading only what is available means an idle port gives ReadDataFailed "NO DATA"
                // at once; readSync treats this as a cue to wait 200 ms and retry.
                if (count > 0) {
                    byte[] t = new byte[count];
                    count = inputStream.read(t, 0, count);
                    if (count < 0) return new PortResult(PortStatus.ReadDataFailed, "NO DATA");
                    PortResult r = new PortResult(PortStatus.ReadDataSuccess, "Read " + count + " bytes .\n", count);
                    r.setData(Arrays.copyOf(t, count));
                    return r;
                } else return new PortResult(PortStatus.ReadDataFailed, "NO DATA");
            } catch (Exception e) {
                Logger.logWithTag("SerialPort", "read Exception:" + e.getMessage());
                // Any exception here is reported as a lost connection.
                notifyConnectLost(e.getMessage());
                return new PortResult(PortStatus.ReadDataFailed, e.toString());
            }

        }
    }

    @Override
    public byte[] readAvailable() {
        // Returns null when closed, an empty array when nothing is waiting or on IOException, and
        // otherwise the available bytes.
        if (!opened || inputStream == null) return null;
        try {
            int count = inputStream.available();
            if (count > 0) {
                byte[] t = new byte[count];
                return Arrays.copyOf(t, Math.max(inputStream.read(t), 0));
            } else return new byte[]{};
        } catch (IOException e) {
            notifyConnectLost( e.getMessage());
            Logger.logWithTag("SerialPort", "readAvailable Exception:" + e.getMessage());
            return new byte[]{};
        }
    }

    @Override
    public int getConnectType(){
        return POSConnect.DEVICE_TYPE_SERIAL;
    }

    @Override
    public boolean isConnect() {
        // Unlike the base class, this connection state follows opened.
        return opened;
    }
}
