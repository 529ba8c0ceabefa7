package com.sunmi.peripheral.printer;

/** Stand-in for the SUNMI printer SDK (not served by any registry): the result of one call. */
public abstract class InnerResultCallback {
    public abstract void onRunResult(boolean isSuccess);
    public abstract void onReturnString(String result);
    public abstract void onRaiseException(int code, String msg);
    public abstract void onPrintResult(int code, String msg);
}
