package com.sunmi.peripheral.printer;

import android.os.RemoteException;

/** Stand-in for the SUNMI printer SDK (not served by any registry): the printer service. */
public interface SunmiPrinterService {
    /** 1 for 58 mm paper, 2 for 80 mm. */
    int getPrinterPaper() throws RemoteException;
    /** 1 when the printer is ready. */
    int updatePrinterState() throws RemoteException;
    void enterPrinterBuffer(boolean clean) throws RemoteException;
    void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException;
    void exitPrinterBufferWithCallback(boolean commit, InnerResultCallback callback) throws RemoteException;
}
