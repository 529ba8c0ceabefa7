package com.sunmi.peripheral.printer;

import android.content.Context;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the SUNMI printer SDK (not served by any registry). Binding connects at once to a
 * built-in printer that keeps every committed job in {@link #printed}, where a run can read it.
 */
public final class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    /** Bytes of every committed print job, in order. */
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /** What updatePrinterState answers: 1 is ready. */
    public volatile int state = 1;

    private final SunmiPrinterService service = new SunmiPrinterService() {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        @Override public int getPrinterPaper() { return 1; }
        @Override public int updatePrinterState() { return state; }
        @Override public synchronized void enterPrinterBuffer(boolean clean) { if (clean) buffer.reset(); }
        @Override public synchronized void sendRAWData(byte[] data, InnerResultCallback callback) {
            buffer.write(data, 0, data.length);
            callback.onRunResult(true);
        }
        @Override public synchronized void exitPrinterBufferWithCallback(boolean commit, InnerResultCallback callback) {
            if (commit) {
                synchronized (printed) { printed.write(buffer.toByteArray(), 0, buffer.size()); }
            }
            buffer.reset();
            callback.onRunResult(true);
            callback.onPrintResult(0, "Transaction print successful");
        }
    };

    private InnerPrinterManager() {}

    public static InnerPrinterManager getInstance() { return INSTANCE; }

    public boolean bindService(Context context, InnerPrinterCallback callback) {
        callback.onConnected(service);
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) {
        callback.onDisconnected();
    }
}
