package com.imin.printerlib;

import android.content.Context;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the Falcon 1 (iMin) printer SDK (not served by any registry). Its USB printer keeps
 * every committed job in {@link #printed}, where a run can read it.
 */
public final class IminPrintUtils {
    public enum PrintConnectType { USB }

    /** The result of exitPrinterBuffer: 0 when the job printed. */
    public interface PrintResult { void onPrintResult(int result); }

    private static IminPrintUtils instance;

    /** Bytes of every committed print job, in order. */
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private PrintConnectType connected;

    private IminPrintUtils() {}

    public static synchronized IminPrintUtils getInstance(Context context) {
        if (instance == null) instance = new IminPrintUtils();
        return instance;
    }

    public synchronized void initPrinter(PrintConnectType type) { connected = type; }

    /** 0 when initialised on that connection, -1 otherwise. */
    public synchronized int getPrinterStatus(PrintConnectType type) { return connected == type ? 0 : -1; }

    public synchronized void enterPrinterBuffer(boolean clean) { if (clean) buffer.reset(); }

    public synchronized void sendRAWData(byte[] data) { buffer.write(data, 0, data.length); }

    public synchronized void exitPrinterBuffer(boolean commit, PrintResult callback) {
        if (commit) printed.write(buffer.toByteArray(), 0, buffer.size());
        buffer.reset();
        callback.onPrintResult(commit ? 0 : -1);
    }
}
