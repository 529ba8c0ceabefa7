package com.sunmi.peripheral.printer;

/** Stand-in for the SUNMI printer SDK (not served by any registry): the binding callback. */
public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);
    protected abstract void onDisconnected();
}
