/*
 * Outcomes a PortResult carries for opening, writing and reading a port, plus pending USB
 * permission.
 */
package net.posprinter.result;

public enum PortStatus {
    OpenPortSuccess,
    OpenPortFailed,
    OpenPortRequestPermission,
    WriteDataSuccess,
    WriteDataFailed,
    ReadDataSuccess,
    ReadDataFailed
}
