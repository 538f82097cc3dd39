/*
 * Receives a single string value.
 */
package net.posprinter.posprinterface;

public interface IStrCallback {
    void receive(String value);
}
