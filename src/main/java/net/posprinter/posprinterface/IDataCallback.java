/*
 * Receives bytes read from a printer connection.
 */
package net.posprinter.posprinterface;

public interface IDataCallback {
    void receive(byte[] data);
}
