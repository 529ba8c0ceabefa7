/*
 * Drives the printer and customer LCD on two specific device models through a vendor printer
 * service bound over AIDL. The constructor binds only when both the model and the service package
 * match. The connection callback checks the service version on a single worker thread before it
 * publishes the binder and posts the connected callback to the main thread. Printing runs on the
 * caller's thread, while LCD frames and clears queue on the worker; both hold hardwareLock, so
 * calls into the service never interleave. A revision counter lets newer show or clear calls
 * cancel frames still queued, and state holds a readable status.
 */
package sg.elvinix.inventoryposnative;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import net.nyx.printerservice.print.IPrinterService;

final class NyxPosHardware {
  private final Context context;
  /**
   * Runs the delayed rebind attempts and the connected callback on the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Bumped by each show and clear; a queued frame runs only while its number is still the latest.
   */
  private final AtomicLong revision = new AtomicLong();
  private final Object hardwareLock = new Object();
  private final Runnable connected;
  private volatile IPrinterService service;
  private volatile boolean closed;
  /**
   * True once the LCD has been configured, so later frames skip the configLcd(0)/(1) handshake; it
   * is reset on any failure or disconnect.
   */
  private volatile boolean lcdReady;
  private boolean bound;
  /**
   * Counts rebind attempts and is never reset, so there are at most three retries over this
   * object's lifetime.
   */
  private int reconnects;
  private volatile String state = "Nyx service connecting";

  NyxPosHardware(Context context, Runnable connected) {
    this.context = context.getApplicationContext();
    this.connected = connected;
    if (supported(context)) bind();
    else state = "Nyx hardware not available on this device";
  }

  /**
   * Both the device model and the installed service package must match; a missing package makes
   * getPackageInfo throw, which yields false.
   */
  static boolean supported(Context context) {
    String model = Build.MODEL == null ? "" : Build.MODEL;
    if (!"HM_1005".equalsIgnoreCase(model) && !"F1-T1R".equalsIgnoreCase(model)) return false;
    try {
      context.getPackageManager().getPackageInfo("net.nyx.printerservice", 0);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  private void bind() {
    if (closed || bound) return;
    try {
      bound = context.bindService(
          new Intent("net.nyx.printerservice.IPrinterService").setPackage("net.nyx.printerservice"),
          connection, Context.BIND_AUTO_CREATE);
      if (!bound) state = "Nyx service unavailable";
    } catch (Exception ignored) {
      state = "Nyx service unavailable";
    }
  }

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      if (closed) return;
      IPrinterService candidate = IPrinterService.Stub.asInterface(binder);
      // The version query is a remote call, so it runs on the worker and not on the binder
      // callback thread; only a service reporting exactly 1.7.1 is stored, otherwise service stays
      // null and print throws with this state.
      worker.execute(() -> {
        try {
          String version = candidate.getServiceVersion();
          if (!"1.7.1".equals(version)) {
            state = "Nyx firmware " + version + " requires driver qualification";
            return;
          }
          if (closed) return;
          service = candidate;
          state = "FYJ F1-T1R / Nyx 1.7.1 connected";
          // Checked again on the main thread because close may run between posting and running.
          main.post(() -> { if (!closed) connected.run(); });
        } catch (Exception ignored) {
          state = "Nyx service could not be verified";
        }
      });
    }

    @Override public void onServiceDisconnected(ComponentName name) { reconnect(); }
    @Override public void onBindingDied(ComponentName name) { reconnect(); }
    @Override public void onNullBinding(ComponentName name) { state = "Nyx service unavailable"; }
  };

  /**
   * Drops the binder and the LCD readiness and unbinds, then schedules bind one second later while
   * retries remain.
   */
  private void reconnect() {
    service = null;
    lcdReady = false;
    state = "Nyx disconnected; check hardware";
    if (bound) {
      try { context.unbindService(connection); } catch (Exception ignored) {}
      bound = false;
    }
    if (!closed && reconnects++ < 3) main.postDelayed(this::bind, 1000);
  }

  String status() { return state; }

  /**
   * Blocks the calling thread on remote calls. A status other than 0 aborts before any bytes are
   * sent, and a RemoteException after sending is reported as lost because the receipt may already
   * have printed.
   */
  void print(byte[] bytes) throws Exception {
    synchronized (hardwareLock) {
      IPrinterService printer = service;
      if (printer == null) throw new IllegalStateException(state);
      int ready = printer.getPrinterStatus();
      if (ready != 0) throw new IllegalStateException(
          "Nyx printer not ready (" + ready + "). Check paper and cover.");
      try {
        int result = printer.printEscposData(bytes);
        if (result != 0) throw new IllegalStateException(
            "Nyx print result " + result + ". Check the receipt before retrying.");
      } catch (RemoteException e) {
        throw new IllegalStateException(
            "Printer response lost. Check the receipt before manually retrying.", e);
      }
    }
  }

  /**
   * Takes ownership of frame, which is recycled on every path, so callers must not reuse it.
   * Example: show(A) then show(B) before A's task runs gives revisions 1 and 2; A's task sees 1 !=
   * 2, returns and recycles A.
   */
  void show(Bitmap frame) {
    if (closed) {
      frame.recycle();
      return;
    }
    long request = revision.incrementAndGet();
    worker.execute(() -> {
      try {
        if (closed || request != revision.get()) return;
        synchronized (hardwareLock) {
          IPrinterService lcd = service;
          // The revision is checked again before each remote step so an older frame never replaces
          // a newer one already requested.
          if (lcd == null || request != revision.get()) return;
          int result = lcdReady ? 0 : lcd.configLcd(0);
          if (result == 0 && !lcdReady) result = lcd.configLcd(1);
          if (result == 0 && request == revision.get()) result = lcd.showLcdBitmap(frame);
          if (result != 0 && !closed && request == revision.get()) {
            // Refresh the display protocol once before reporting a fault.
            result = lcd.configLcd(0);
            if (result == 0) result = lcd.configLcd(1);
            if (result == 0 && request == revision.get()) result = lcd.showLcdBitmap(frame);
          }
          state = result == 0 ? "FYJ F1-T1R / Nyx 1.7.1 connected"
              : "Nyx LCD error " + result;
          lcdReady = result == 0;
          Log.i("SozoNyx", "LCD result=" + result
              + " frame=" + frame.getWidth() + "x" + frame.getHeight());
        }
      } catch (Exception ignored) {
        lcdReady = false;
        state = "Nyx LCD connection lost";
        Log.w("SozoNyx", state);
      } finally {
        frame.recycle();
      }
    });
  }

  /**
   * Incrementing first cancels queued frames even after close; configLcd(3) runs on the worker
   * after anything already queued.
   */
  void clear() {
    revision.incrementAndGet();
    if (closed) return;
    worker.execute(() -> {
      synchronized (hardwareLock) {
        try {
          if (service != null) service.configLcd(3);
        } catch (Exception ignored) {
          state = "Nyx LCD connection lost";
        }
        lcdReady = false;
      }
    });
  }

  void close() {
    // clear must run before closed is set, or its early return would skip queuing the LCD clear;
    // shutdown still lets that queued task run.
    clear();
    closed = true;
    // Cancels pending rebinds and connected callbacks.
    main.removeCallbacksAndMessages(null);
    worker.shutdown();
    if (bound) {
      try { context.unbindService(connection); } catch (Exception ignored) {}
      bound = false;
    }
  }
}
