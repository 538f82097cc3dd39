package net.posprinter.result;

/**
 * The outcome of one port operation: its status, a message, the byte count and, for reads, the
 * bytes read.
 */
public class PortResult {
    private final PortStatus status;
    private final String message;
    private final int length;
    private byte[] data;

    public PortResult(PortStatus status, String message) {
        this(status, message, 0);
    }

    public PortResult(PortStatus status, String message, int length) {
        this.status = status;
        this.message = message;
        this.length = length;
    }

    public PortStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
