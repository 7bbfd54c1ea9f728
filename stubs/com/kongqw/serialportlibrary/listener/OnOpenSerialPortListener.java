/* Stand-in for the serial-port library's open listener (see SerialPortManager). */
package com.kongqw.serialportlibrary.listener;

import java.io.File;

public interface OnOpenSerialPortListener {
    void onSuccess(File device);

    void onFail(File device, Status status);

    enum Status {
        /**
         * The library also has NO_READ_WRITE_PERMISSION.
         */
        OPEN_FAIL
    }
}
