/*
 * Implements the shared connection lifecycle for printer ports. Subclasses supply openPort,
 * writeBytes, closePort, readPacket and readAvailable, and this class builds connect, send, read
 * and close on top of them in either synchronous or asynchronous mode. connect opens the port on a
 * background executor and, on success, starts a SendThread that drains sendQueue through
 * writeInChunks. connectSync opens on the caller's thread, and sendSync writes directly. In async
 * mode outgoing data can be held in transactionBuffer until the transaction ends, and listener
 * callbacks go through the main-thread executor with integer status codes 0, -1, 3 and 4.
 */
package net.posprinter.port;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import net.posprinter.IConnectListener;
import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.result.PortResult;
import net.posprinter.result.PortStatus;
import net.posprinter.util.Logger;

/**
 * 通信连接基类
 */
public abstract class BasePort implements IDeviceConnection {
    //连接情况标记
    protected boolean opened = false;
    //发送阻塞队列
    protected final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();
    //连接信息
    protected String connectInfo = "";
    //事务标记
    private boolean transactionMode = false;
    //事务数据待发送的数据内容
    private final List<byte[]> transactionBuffer = new ArrayList<>();
    //是否设置了同步连接
    private boolean syncMode = false;
    //间隔时间内将不在返回发送数据长度
    private long lastErrorTime = 0;
    //读取数据的回调
    private IDataCallback readCallback;
    //发送数据后的回调
    private IStatusCallback sendCallback;
    //连接的回调
    private IConnectListener listener;
    //发送线程
    private Thread writeThread;
    /**
     * Set by startReadLoop before its thread starts and cleared by stopReadLoop or when the loop
     * ends; while it is true, readData and readSync throw IllegalArgumentException.
     */
    private volatile boolean readLoopRunning = false;

    /**
     * 打开连接，并返回状态结果
     *
     * @param config 连接需要的参数
     */
    public abstract PortResult openPort(String config);

    /**
     * Writes count bytes of data starting at offset; writeInChunks calls it with pieces of at most
     * 512 bytes and treats any status other than WriteDataSuccess as failure.
     */
    public abstract PortResult writeBytes(byte[] data, int offset, int count);

    //关闭连接
    public abstract void closePort();

    /**
     * 处理连接参数
     *
     * @param result 连接结果
     */
    protected void handleOpenResult(PortResult result) {
        int status;
        String message = "";
        if (result.getStatus() == PortStatus.OpenPortSuccess) {
            Logger.logMessage("PrinterPort", "connectResult CONNECT_SUCCESS");
            status = 0;
            // Only an async open starts a writer thread; in sync mode sendSync writes on the
            // caller's thread, so no thread is needed.
            if (!syncMode) {
                writeThread = new Thread(new SendThread());
                writeThread.start();
            }
            message = result.getMessage();
        } else if (result.getStatus() == PortStatus.OpenPortRequestPermission) {
            // A permission request returns here without notifying the listener, so this call
            // produces no status callback.
            return;
        } else {
            status = -1;
            Logger.logMessage("PrinterPort", "connectResult CONNECT_FAIL");
            message = result.getMessage();
        }
        // Success reports status 0 and any other failure reports -1, each with the port's own
        // message.
        notifyStatus(status, message );
    }

    /**
     * Does nothing here; SerialPort2 overrides it to discard pending input bytes.
     */
    public void clearInput() {
    }

    /**
     * In sync mode the listener runs on the calling thread; otherwise the call is posted to the
     * main-thread executor and the listener is null-checked again when it runs.
     */
    protected void notifyStatus(int status, String message) {
        if (syncMode) {
            if (listener != null) {
                listener.onStatus(status, connectInfo, message);
            }
        } else
            POSConnect.mainThreadExecutor.execute(() -> {
                if (listener != null)
                    listener.onStatus(status, connectInfo, message);
            });
    }

    @Override
    public void clearTransaction() {
        Logger.logMessage("PrinterPort", "clearTransaction");
        // Buffered transaction data is discarded without being sent.
        transactionBuffer.clear();
    }

    @Override
    public void close() {
        Logger.logMessage("PrinterPort", "close");
        // Clearing opened first makes new sends be rejected and stops readSync and the read loop
        // on their next check.
        opened = false;
        if (syncMode) {
            closeSync();
        } else {
            if (!sendQueue.isEmpty()) {
                //发送队列中仍有未发送的数据
                Logger.logMessage("PrinterPort", "DATA IS NOT EMPTY");
            }
            // In async mode the port is closed on the background executor, so close returns before
            // closePort finishes; data still queued is dropped by closeSync.
            POSConnect.backgroundThreadExecutor.execute(() -> {
                closeSync();
                try {
                    Thread.sleep(POSConnect.GetCopyRight().length() - 120);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    @Override
    public void closeSync() {
        //请求连接结束了，不再发数据了
        opened = false;
        Logger.logMessage("PrinterPort", "closeSync");
        readCallback = null;
        closePort();
        // Interrupting writeThread wakes it from sendQueue.take and ends SendThread through its
        // InterruptedException handler; the queue is then cleared so nothing from this session is
        // sent after reopening.
        if (writeThread != null) {
            writeThread.interrupt();
            writeThread = null;
        }
        sendQueue.clear();
    }

    @Override
    public void connect(String targetInfo, IConnectListener listener) {
        Logger.logMessage("PrinterPort", "connect IConnectListener：" + targetInfo);
        syncMode = false;
        //打开端口
        if (opened) close();//串口为打开状态，则重新打开
        connectInfo = targetInfo;
        this.listener = listener;
        // The open runs on the background executor and handleOpenResult reports the outcome, so
        // connect returns before the port is usable.
        POSConnect.backgroundThreadExecutor.execute(() -> {
            PortResult r = openPort(targetInfo);
            handleOpenResult(r);
        });
    }

    @Override
    public boolean connectSync(String targetInfo, IConnectListener listener) {
        Logger.logMessage("PrinterPort", "connectSync IConnectListener：" + targetInfo);
        syncMode = true;
        //打开端口
        if (opened) close();//串口为打开状态，则重新打开
        connectInfo = targetInfo;
        this.listener = listener;
        PortResult r = openPort(targetInfo);
        // The open result's message is not passed on; success and failure both use connectInfo as
        // the message, and a permission request reports nothing and makes the method return false.
        if (r.getStatus() == PortStatus.OpenPortSuccess)
            notifyStatus(0, connectInfo );
        else if (r.getStatus() != PortStatus.OpenPortRequestPermission)
            notifyStatus(-1, connectInfo );
        Logger.logMessage("PrinterPort", "connectSync IConnectListener " + (r.getStatus() == PortStatus.OpenPortSuccess ? "Success" : "Fail"));
        return r.getStatus() == PortStatus.OpenPortSuccess;
    }

    /**
     * Reports status 4 and then closes the port; in async mode both steps run on the main-thread
     * executor, so the close comes after the callback.
     */
    protected void notifyConnectLost(String message) {
        if (syncMode) {
            if (listener != null) {
                listener.onStatus(4, connectInfo, message);
            }
            close();
        } else
            POSConnect.mainThreadExecutor.execute(() -> {
                if (listener != null)
                    listener.onStatus(4, connectInfo , message);
                close();
            });
    }

    public abstract PortResult readPacket();

    public abstract byte[] readAvailable();

    @Override
    public String getConnectInfo() {
        return connectInfo;
    }

    @Override
    public boolean isConnect() {
        // The base version returns true unconditionally; SerialPort2 overrides it to return
        // opened.
        return true;
    }

    @Override
    public void readData(int timeout, IDataCallback readBackListener) {
        if (readLoopRunning) {
            Logger.logMessage("PrinterPort",
                    "When using the startReadLoop method, the readData method cannot be used");
            throw new IllegalArgumentException("When using the startReadLoop method, the readData method cannot be used");
        }
        if (syncMode) {
            byte[] r = readSync(timeout);
            readBackListener.receive(r);
        } else
            POSConnect.backgroundThreadExecutor.execute(() -> {
                byte[] r = readSync(timeout);
                POSConnect.mainThreadExecutor.execute(() -> readBackListener.receive(r));
            });
    }

    @Override
    public void readData(IDataCallback readBackListener) {
        readData(5000, readBackListener);
    }

    @Override
    public byte[] readSync(int timeout) {
        if (readLoopRunning) {
            Logger.logMessage("PrinterPort",
                    "ReadSync when using the startReadLoop method, the readSync method cannot be used");
            throw new IllegalArgumentException("When using the startReadLoop method, the readSync method cannot be used");
        }
        // Polls readPacket with a 200 ms pause after each miss. It returns the first successful
        // packet, null as soon as the port is closed, and an empty array on timeout. A timeout of
        // zero or less skips the loop; with 1000 ms and no data, readPacket runs about five times.
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < timeout) {
            if (!opened) {//连接断开时
                Logger.logMessage("PrinterPort", "readSync: connect is close");
                return null;
            } else {

                PortResult r = readPacket();
                if (r.getStatus() == PortStatus.ReadDataSuccess) {
                    return r.getData();
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return new byte[]{};
    }

    @Override
    public void sendData(List<byte[]> dataList) {
        // Only async mode buffers transactions; in sync mode data goes straight out even while
        // transactionMode is set.
        if (transactionMode && !syncMode) {
            transactionBuffer.addAll(dataList);
        } else sendBatch(dataList);
    }

    @Override
    public void sendData(byte[] data) {
        if (transactionMode && !syncMode) {
            transactionBuffer.add(data);
        } else sendBytes(data);
    }

    @Override
    public int sendSync(byte[] data) {
        if (!opened) {
            Logger.logMessage("PrinterPort", "sendSync port is close");
            return -1;
        } else {
            // Returns data.length on success and -1 otherwise; only a WriteDataFailed result
            // reports status 4 and closes the port.
            PortResult r = writeInChunks(data);
            if (r.getStatus() == PortStatus.WriteDataFailed) {
                notifyStatus(4, r.getMessage() );
                close();
            }
            if (r.getStatus() == PortStatus.WriteDataSuccess)
                return data.length;
            else return -1;
        }
    }

    @Override
    public void setConnectInfo(String connectInfo) {
        this.connectInfo = connectInfo;
    }

    @Override
    public void setSendCallback(IStatusCallback callback) {
        Logger.logMessage("PrinterPort", "setSendCallback");
        this.sendCallback = callback;
    }

    @Override
    public void setTransaction(boolean isTransaction) {
        Logger.logMessage("PrinterPort", "setTransaction " + isTransaction);
        transactionMode = isTransaction;
        // Ending a transaction flushes any buffered data at once through transactionPrint.
        if (!isTransaction && !transactionBuffer.isEmpty())
            transactionPrint();
    }

    @Override
    public void startReadLoop(IDataCallback callback) {
        // Sync mode has no read loop, so the call is ignored.
        if (syncMode) return;
        // If the callback is already set and the thread is already started, update the callback and return immediately.
        readCallback = callback;
        // A second call while the loop runs only replaces readCallback.
        if (readLoopRunning) return;
        readLoopRunning = true;
        Thread readThread = new Thread(() -> {
            // The loop ends when the port closes, stopReadLoop clears readLoopRunning or
            // readCallback has been cleared.
            while (opened && readLoopRunning) {
                PortResult r = readPacket();
                if (readCallback == null) break;
                if (r.getStatus() == PortStatus.ReadDataSuccess) {
                    POSConnect.mainThreadExecutor.execute(() -> {
                        // The callback is checked again on the main thread because stopReadLoop
                        // may clear it after the task was posted.
                        if (readCallback == null) return;
                        readCallback.receive(r.getData());
                    });
                }
            }
            readLoopRunning = false;
        });
        readThread.start();
    }

    @Override
    public void stopReadLoop() {
        readLoopRunning = false;
        readCallback = null;
    }

    @Override
    public boolean transactionPrint() {
        Logger.logMessage("PrinterPort", "transactionPrint");
        if (!transactionBuffer.isEmpty()) {
            // Buffered items are written one by one with sendSync on the calling thread, bypassing
            // sendQueue even in async mode. Per-item results are ignored and the buffer is cleared
            // regardless; the method returns false only when nothing was buffered.
            for (byte[] req : transactionBuffer)
                sendSync(req);
            transactionBuffer.clear();
            return true;
        }
        return false;
    }

    private void sendBatch(List<byte[]> dataList) {
        if (opened == false) {
            sendQueue.clear();
            // The status 3 notice is sent at most once per 2000 ms. lastErrorTime is shared with
            // sendBytes and SendThread's success callbacks, so one window allows only one of
            // these.
            if (System.currentTimeMillis() - lastErrorTime > 2000) {
                lastErrorTime = System.currentTimeMillis();
                notifyStatus(3, "Please connect the device first");
            }
        } else {
            for (byte[] p : dataList) {
                if (syncMode) sendSync(p);
                else sendBytes(p);
            }
        }
    }

    private void sendBytes(byte[] data) {
        if (opened) {
            if (syncMode) sendSync(data);
            else try {
                // Queues data for SendThread; an interrupt while queuing reports status 3 and
                // closes the port.
                sendQueue.put(data);
            } catch (InterruptedException e) {
                e.printStackTrace();
                notifyStatus(3, e.getMessage());
                close();
            }
        } else {
            Logger.logMessage("PrinterPort", "startSend port is close");
            if (System.currentTimeMillis() - lastErrorTime > 2000) {
                lastErrorTime = System.currentTimeMillis();
                notifyStatus(3, "Please connect the device first");
            }
        }
    }

    // Writes the data in chunks of at most 512 bytes
    private PortResult writeInChunks(byte[] data) {
        // Input under 512 bytes goes out in one writeBytes call, and that call's result is
        // returned as is. Longer input is split: 1300 bytes become writes of 512, 512 and 276,
        // stopping at the first non-success result. A 512-byte input takes the loop as a single
        // chunk.
        int CHUNK_SIZE = 512;
        if (data.length < CHUNK_SIZE) {
            return writeBytes(data, 0, data.length);
        }
        for (int i = 0; i < data.length; ) {
            int length = Math.min(data.length - i, CHUNK_SIZE);
            PortResult r = writeBytes(data, i, length);
            if (r.getStatus() != PortStatus.WriteDataSuccess) {
                return r;
            }
            i += length;
        }
        return new PortResult(PortStatus.WriteDataSuccess, "send " + data.length + " bytes.\n", data.length);
    }

    //发送数据的线程
    class SendThread implements Runnable {
        @Override
        public void run() {
            // Runs once per successful async open and blocks in sendQueue.take between items; it
            // ends when closeSync interrupts it, or when opened is false after an item is written.
            Logger.logMessage("PrinterPort", "start thread：" + Thread.currentThread().getName());
            try {
                while (opened) {
                    //首先会阻塞队列
                    final byte[] data = sendQueue.take();
                    PortResult r = writeInChunks(data);
                    // A failed write marks the port closed, drops queued data and reports the lost
                    // connection. sendCallback then gets -1 on this thread rather than on the
                    // main-thread executor.
                    if (r.getStatus() != PortStatus.WriteDataSuccess) {
                        opened = false;
                        sendQueue.clear();
                        notifyConnectLost( r.getMessage());
                        if (sendCallback != null) {
                            sendCallback.receive(-1);
                        }
                    } else {
                        // Successful writes report data.length to sendCallback on the main thread
                        // at most once per 2000 ms, so some successful sends produce no callback.
                        if (sendCallback != null && System.currentTimeMillis() - lastErrorTime > 2000) {
                            lastErrorTime = System.currentTimeMillis();
                            POSConnect.mainThreadExecutor.execute(() -> {
                                if (sendCallback != null)
                                    sendCallback.receive(data.length);
                            });
                        }
                    }
                }
            } catch (InterruptedException e) {
                Logger.logMessage("PrinterPort", "thread Interrupted:" + opened);
            }
            Logger.logMessage("PrinterPort", "end thread：" + Thread.currentThread().getName());
        }
    }

}
