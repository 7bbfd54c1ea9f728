/*
 * Stand-in for the serial-port library, which no registry serves: opens the device file, hands
 * what arrives to the data listener from a thread of its own, writes what it is sent. No baud rate.
 */
package com.kongqw.serialportlibrary;

import com.kongqw.serialportlibrary.listener.OnOpenSerialPortListener;
import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

public class SerialPortManager {
    private OnOpenSerialPortListener openListener;
    private OnSerialPortDataListener dataListener;
    private FileChannel port;
    private Thread reader;

    public SerialPortManager setOnOpenSerialPortListener(OnOpenSerialPortListener listener) {
        openListener = listener;
        return this;
    }

    public SerialPortManager setOnSerialPortDataListener(OnSerialPortDataListener listener) {
        dataListener = listener;
        return this;
    }

    /**
     * Unlike the library, opens the file with no read/write permission check first.
     */
    public boolean openSerialPort(File device, int baudRate) {
        try {
            port = FileChannel.open(device.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
        } catch (IOException e) {
            openListener.onFail(device, OnOpenSerialPortListener.Status.OPEN_FAIL);
            return false;
        }
        openListener.onSuccess(device);
        final FileChannel in = port;
        reader = new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            try {
                while (true) {
                    buffer.clear();
                    int n = in.read(buffer);
                    if (n > 0) {
                        dataListener.onDataReceived(Arrays.copyOf(buffer.array(), n));
                    } else {
                        Thread.sleep(20); // a plain file at its end: wait for more
                    }
                }
            } catch (IOException | InterruptedException e) {
                // closed
            }
        });
        reader.start();
        return true;
    }

    /**
     * Unlike the library, which queues bytes for a sending thread, this writes and calls
     * onDataSent on the caller's thread.
     */
    public boolean sendBytes(byte[] bytes) {
        if (port == null) {
            return false;
        }
        try {
            port.write(ByteBuffer.wrap(bytes));
        } catch (IOException e) {
            return false;
        }
        dataListener.onDataSent(bytes);
        return true;
    }

    public void closeSerialPort() {
        if (port == null) {
            return;
        }
        reader.interrupt();
        try {
            port.close();
        } catch (IOException ignored) {
        }
        port = null;
    }
}
