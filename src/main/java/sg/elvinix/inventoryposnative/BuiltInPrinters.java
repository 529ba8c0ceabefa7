/*
 * Sends raw receipt bytes to a device's built-in printer through either SunmiPrinterService or
 * IminPrintUtils, chosen by the type string "sunmi" or "imin". The constructor binds the service
 * or initializes the USB printer, and the service callback fills a volatile field. print checks
 * printer state, streams the bytes in buffer mode, then blocks on a CountDownLatch until a result
 * callback or a 30-second timeout. Failures reported from callbacks are carried back to the caller
 * as an Exception.
 */
package sg.elvinix.inventoryposnative;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.imin.printerlib.IminPrintUtils;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class BuiltInPrinters {
    private final Context context;
    /**
     * Connection callbacks set and clear sunmi, which is volatile because print reads it from
     * another thread.
     */
    private final InnerPrinterCallback connection = new InnerPrinterCallback() {
        @Override protected void onConnected(SunmiPrinterService service) { sunmi = service; }
        @Override protected void onDisconnected() { sunmi = null; }
    };
    private volatile SunmiPrinterService sunmi;
    private volatile IminPrintUtils imin;
    /**
     * Used by print to wait until two seconds have passed since initialization.
     */
    private long iminInitializedAt;
    private boolean bound;

    static boolean isSunmi() { return identity().contains("sunmi"); }
    static boolean isImin() { return identity().contains("imin") || identity().contains("falcon"); }
    /**
     * Lower-cased with Locale.ROOT so matching does not depend on the device language.
     */
    private static String identity() {
        return (Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL).toLowerCase(Locale.ROOT);
    }

    BuiltInPrinters(Context value, String selectedType) {
        context = value.getApplicationContext();
        // Any Exception or LinkageError during setup is swallowed, so construction never fails.
        // The printer fields then stay null and status and print report it as unavailable.
        try {
            if (isSunmi()) bound = InnerPrinterManager.getInstance().bindService(context, connection);
            if ("imin".equals(selectedType)) initializeImin();
        } catch (Exception | LinkageError ignored) { }
    }

    void initializeImin() {
        // Runs at most once, only on a matching device with API level up to Android 11; otherwise
        // imin stays null.
        if (imin != null || !isImin() || Build.VERSION.SDK_INT > Build.VERSION_CODES.R) return;
        imin = IminPrintUtils.getInstance(context);
        imin.initPrinter(IminPrintUtils.PrintConnectType.USB);
        iminInitializedAt = SystemClock.elapsedRealtime();
    }

    String status(String type) {
        if ("sunmi".equals(type)) {
            return sunmi == null ? "SUNMI built-in printer not connected" : "SUNMI built-in printer connected";
        }
        if ("imin".equals(type)) {
            return imin == null
                    ? "Falcon 1 USB printer unavailable (requires Falcon 1 / Android 11)"
                    : "Falcon 1 built-in USB printer";
        }
        return "";
    }

    String sunmiPaper() {
        // getPrinterPaper 1 maps to "58mm" and any other value to "80mm"; an unbound service or an
        // exception gives "".
        try { return sunmi != null ? sunmi.getPrinterPaper() == 1 ? "58mm" : "80mm" : ""; }
        catch (Exception ignored) { return ""; }
    }

    void print(String type, byte[] bytes) throws Exception {
        // One count is enough: the first failure or final result releases the wait, and any extra
        // countDown has no effect.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> error = new AtomicReference<>();
        if ("sunmi".equals(type)) {
            SunmiPrinterService service = sunmi;
            if (service == null) throw new Exception(
                    "SUNMI printer service unavailable. Reopen the app and check printer power/paper.");
            // Only state 1 is accepted before printing; any other value is reported with its
            // number.
            int status = service.updatePrinterState();
            if (status != 1) throw new Exception("SUNMI printer needs attention (status "
                    + status + "). Check paper, cover and temperature.");
            // Bytes are queued in buffer mode and committed by exitPrinterBufferWithCallback,
            // whose onPrintResult gives the final outcome.
            service.enterPrinterBuffer(true);
            service.sendRAWData(bytes, new InnerResultCallback() {
                @Override public void onRunResult(boolean ok) {
                    if (!ok) { error.set("SUNMI rejected receipt commands."); done.countDown(); }
                }
                @Override public void onReturnString(String result) { }
                @Override public void onRaiseException(int code, String message) {
                    error.set("SUNMI " + code + ": " + message); done.countDown();
                }
                @Override public void onPrintResult(int code, String message) { }
            });
            service.exitPrinterBufferWithCallback(true, new InnerResultCallback() {
                @Override public void onRunResult(boolean ok) {
                    if (!ok) { error.set("SUNMI rejected print job."); done.countDown(); }
                }
                @Override public void onReturnString(String result) { }
                @Override public void onRaiseException(int code, String message) {
                    error.set("SUNMI " + code + ": " + message); done.countDown();
                }
                // A non-zero code records the message, and the latch is released either way.
                @Override public void onPrintResult(int code, String message) {
                    if (code != 0) error.set("SUNMI print failed: " + message);
                    done.countDown();
                }
            });
        } else {
            if (imin == null) throw new Exception(
                    "Falcon 1 printer unavailable. Check USB permission and device firmware.");
            // Sleeps only for what remains of two seconds since initialization. Example: 500 ms
            // after initialization it sleeps 1500 ms.
            long settle = 2000 - (SystemClock.elapsedRealtime() - iminInitializedAt);
            if (settle > 0) Thread.sleep(settle);
            int status = imin.getPrinterStatus(IminPrintUtils.PrintConnectType.USB);
            if (status != 0) throw new Exception("Falcon 1 printer needs attention (status "
                    + status + "). Check paper, cover and USB permission.");
            imin.enterPrinterBuffer(true);
            imin.sendRAWData(bytes);
            imin.exitPrinterBuffer(true, result -> {
                if (result != 0) error.set("Falcon 1 print failed (result " + result + ").");
                done.countDown();
            });
        }
        // Blocks the calling thread for up to 30 seconds after submission.
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new Exception("Printer result timed out. Check whether the receipt printed before retrying; do not charge again.");
        }
        // An error set by any callback is thrown here, after the wait.
        if (error.get() != null) throw new Exception(error.get());
    }

    void close() {
        // Unbinds only when the bind succeeded; failures are ignored and the cached service is
        // cleared regardless.
        try { if (bound) InnerPrinterManager.getInstance().unBindService(context, connection); }
        catch (Exception ignored) { }
        sunmi = null;
    }
}
