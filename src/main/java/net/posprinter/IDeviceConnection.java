package net.posprinter;

import java.util.List;

import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;

/**
 * One printer connection, opened by connect (asynchronous) or connectSync, that sends command
 * bytes and reads the printer's replies.
 */
public interface IDeviceConnection {
    void clearTransaction();

    void close();

    void closeSync();

    void connect(String targetInfo, IConnectListener listener);

    boolean connectSync(String targetInfo, IConnectListener listener);

    String getConnectInfo();

    /** 1 for USB, 4 for serial. */
    int getConnectType();

    boolean isConnect();

    void readData(int timeout, IDataCallback callback);

    void readData(IDataCallback callback);

    byte[] readSync(int timeout);

    void sendData(List<byte[]> dataList);

    void sendData(byte[] data);

    int sendSync(byte[] data);

    void setConnectInfo(String connectInfo);

    void setSendCallback(IStatusCallback callback);

    void setTransaction(boolean isTransaction);

    void startReadLoop(IDataCallback callback);

    void stopReadLoop();

    boolean transactionPrint();
}
