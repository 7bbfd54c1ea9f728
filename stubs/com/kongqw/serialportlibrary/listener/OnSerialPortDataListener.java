/* Stand-in for the serial-port library's data listener (see SerialPortManager). */
package com.kongqw.serialportlibrary.listener;

public interface OnSerialPortDataListener {
    void onDataReceived(byte[] bytes);

    void onDataSent(byte[] bytes);
}
