/*
 * Receives an integer status; IDeviceConnection.setSendCallback takes one.
 */
package net.posprinter.posprinterface;

public interface IStatusCallback {
    void receive(int status);
}
