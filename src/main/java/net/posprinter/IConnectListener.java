package net.posprinter;

/**
 * Receives connection status changes: 0 connected, -1 failed, 3 not connected, 4 connection lost.
 */
public interface IConnectListener {
    void onStatus(int code, String connectInfo, String message);
}
